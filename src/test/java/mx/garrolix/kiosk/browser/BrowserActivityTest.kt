/*
 * Holds the shared helpers that other suites import, then tests BrowserActivity itself. provision
 * writes a config and the PIN hash through ServiceLocator, and launchBrowser builds the activity
 * and waits out its asynchronous start. HardwareBridge.deliver feeds one page message to the
 * bridge and returns a RecordingProxy that keeps collecting replies and later events. waitUntil
 * ties these together by pumping the main looper while work finishes on other threads. The tests
 * cover the setup redirect, the start page and splash, host filtering, the PIN gate and admin
 * results, bridge origin checks and keyboard scans.
 */
package mx.garrolix.kiosk.browser

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.webkit.JavaScriptReplyProxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.admin.AdminActivity
import mx.garrolix.kiosk.admin.SetupActivity
import mx.garrolix.kiosk.bridge.HardwareBridge
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.security.PinHasher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Lies under ORIGIN and on the only allowed host, so it passes both the navigation check and the
 * bridge check.
 */
const val START = "https://pos.example.mx/venta"
const val ORIGIN = "https://pos.example.mx"
private const val PIN = "2468"
/**
 * Hashed once, on first use, and reused by every provision call, since each hash is salted and a
 * fresh one would differ.
 */
private val pinHash by lazy { PinHasher.hash(PIN) }

/** Guarda la configuración como lo hace SetupActivity (config y, aparte, el hash del PIN). */
fun provision(config: KioskConfig = KioskConfig(
    deviceName = "Caja 1", startUrl = START, allowedHosts = listOf("pos.example.mx"),
    bridgeOrigins = listOf(ORIGIN), kioskLockTask = false,
)) = runBlocking {
    // The config is saved first and the hash separately. Even with the hash set, KioskConfig()
    // leaves the device unprovisioned, as the first test relies on.
    ServiceLocator.config.save(config)
    ServiceLocator.config.setPinHash(pinHash)
}

/** Corre el hilo principal hasta que [done] se cumple (la config se lee en otro hilo). */
/** A main-frame GET of [url], as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    // Each call builds a new request; every override reports a user-initiated main-frame GET with
    // no headers.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Gives up after 15 s with an IllegalStateException. Each turn idles the main looper and sleeps 5
 * ms so background threads can post their results.
 */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "tiempo agotado" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * Returns once the WebView exists or the activity is finishing, which covers both the provisioned
 * start and the redirect to setup.
 */
fun launchBrowser(): BrowserActivity =
    Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        .also { a -> waitUntil { a.webView != null || a.isFinishing } }

/** Respuestas del puente tal como las recibiría la página. */
class RecordingProxy : JavaScriptReplyProxy() {
    /**
     * A thread-safe list, because replies may be posted from another thread while the test reads
     * them.
     */
    val messages = CopyOnWriteArrayList<JSONObject>()
    /**
     * Each reply must be a JSON object or the parse throws; binary replies are ignored.
     */
    override fun postMessage(message: String) { messages += JSONObject(message) }
    override fun postMessage(arrayBuffer: ByteArray) {}
}

/** Entrega [data] al manejador del puente como lo hace el listener ISTCNative del WebView. */
fun HardwareBridge.deliver(data: String, origin: String = ORIGIN, mainFrame: Boolean = true): RecordingProxy {
    val proxy = RecordingProxy()
    onMessage(data, origin, mainFrame, proxy)
    // Returns after the first reply; events posted later to the same proxy still append to its
    // list.
    waitUntil { proxy.messages.isNotEmpty() }
    return proxy
}

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {

    @Test fun unprovisionedLaunchOpensSetup() {
        provision(KioskConfig())
        val a = launchBrowser()
        // Without a provisioned config, setup opens and the browser finishes.
        assertTrue(a.isFinishing)
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun provisionedLaunchLoadsStartUrlUnderSplash() {
        provision()
        val a = launchBrowser()
        assertEquals(START, shadowOf(a.webView).lastLoadedUrl)
        assertEquals("Caja 1", a.findViewById<android.widget.TextView>(R.id.splashDevice)!!.text.toString())
        // The splash is still visible right after the start URL begins loading.
        assertTrue(a.findViewById<android.view.View>(R.id.splash)!!.isShown)
    }

    @Test fun navigationOutsideAllowedHostsIsRefused() {
        provision()
        val web = launchBrowser().webView!!
        val client = shadowOf(web).webViewClient
        // true means the client took over the navigation, which here means it was refused; a path
        // on the allowed host returns false and loads.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://otro.example.com/pago")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("$ORIGIN/caja")))
    }

    @Test fun adminButtonAsksPinBeforeOpeningAdmin() {
        provision()
        val a = launchBrowser()
        a.findViewById<android.view.View>(R.id.adminButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing starts before the PIN is entered.
        assertNull(shadowOf(a).peekNextStartedActivityForResult())
        enterPin(a)
        assertEquals(AdminActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test fun adminResultsReloadAndGoHome() {
        provision()
        val a = launchBrowser()
        val web = a.webView!!
        adminReturns(a, AdminActivity.RESULT_RELOAD)
        // RESULT_RELOAD reloads the page exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        // Moves away from the start page first, so the check after GO_HOME can only pass if START
        // is loaded again.
        web.loadUrl("$ORIGIN/reportes")
        adminReturns(a, AdminActivity.RESULT_GO_HOME)
        assertEquals(START, shadowOf(web).lastLoadedUrl)
    }

    @Test fun bridgeAnswersAllowedOriginAndDeniesOthers() {
        provision()
        val bridge = launchBrowser().bridge!!
        val hello = """{"v":1,"id":"h1","method":"bridge.hello","params":{}}"""
        // The reply echoes the request id.
        val ok = bridge.deliver(hello).messages.single()
        assertEquals("h1", ok.getString("id"))
        assertEquals(1, ok.getJSONObject("result").getInt("apiVersion"))
        val denied = bridge.deliver(hello, origin = "https://otro.example.com").messages.single()
        assertEquals("ORIGIN_DENIED", denied.getJSONObject("error").getString("code"))
    }

    @Test fun keyboardScannerReadingReachesThePageAsEvent() {
        provision()
        val a = launchBrowser()
        val proxy = a.bridge!!.deliver("""{"v":1,"id":"s1","method":"scanner.start","params":{"sources":["keyboard"],"beep":false}}""")
        // A, 1, 2, then Enter: the reading ends at Enter and reaches the page as "a12", with the
        // letter in lower case since no shift is pressed.
        for (key in listOf(android.view.KeyEvent.KEYCODE_A, android.view.KeyEvent.KEYCODE_1, android.view.KeyEvent.KEYCODE_2, android.view.KeyEvent.KEYCODE_ENTER)) {
            a.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key))
        }
        // The last message is the scan event; the first one was the reply to scanner.start.
        val event = proxy.messages.last()
        assertEquals("scan", event.getString("event"))
        assertEquals("a12", event.getJSONObject("data").getString("code"))
    }

    private fun adminReturns(a: BrowserActivity, code: Int) {
        a.findViewById<android.view.View>(R.id.adminButton)!!.performClick()
        enterPin(a)
        // Feeds the chosen result code back under the recorded intent, then idles so the result
        // handler runs.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enterPin(a: BrowserActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.pinInput)!!.setText(PIN)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the admin activity to start rather than for the dialog, since a correct PIN
        // closes the dialog.
        waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
    }
}
