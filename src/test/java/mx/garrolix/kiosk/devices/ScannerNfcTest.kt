/*
 * Exercises the scanner.* and nfc.* methods through the bridge of a launched BrowserActivity.
 * Calls go through call(), which wraps a method in a version-1 request and returns the
 * RecordingProxy. That proxy keeps receiving scan and nfc events, which events() picks out by
 * name. The scanner test feeds both the broadcast source and the keyboard and checks
 * de-duplication. The NFC test drives the shadow NfcAdapter through its enabled state, activity
 * pause and resume, and one discovered tag.
 */
package mx.garrolix.kiosk.devices

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import mx.garrolix.kiosk.bridge.HardwareBridge
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.browser.RecordingProxy
import mx.garrolix.kiosk.browser.deliver
import mx.garrolix.kiosk.browser.launchBrowser
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Lector de códigos y NFC a través del puente que monta BrowserActivity. */
@RunWith(RobolectricTestRunner::class)
class ScannerNfcTest {

    private fun HardwareBridge.call(method: String, params: String = "{}"): RecordingProxy =
        deliver("""{"v":1,"id":"x","method":"$method","params":$params}""")

    /**
     * Both read the first message, which is the reply to the call; any later messages are events.
     */
    private val RecordingProxy.result: JSONObject get() = messages.first().getJSONObject("result")
    private val RecordingProxy.error: JSONObject get() = messages.first().getJSONObject("error")
    private fun RecordingProxy.events(name: String) =
        messages.filter { it.optString("event") == name }.map { it.getJSONObject("data") }

    /** Una etiqueta con su identificador, como la entrega el lector (Tag.createMockTag de API 34+). */
    private fun tag(id: ByteArray): Tag = ReflectionHelpers.callStaticMethod(Tag::class.java, "createMockTag",
        ClassParameter.from(ByteArray::class.java, id), ClassParameter.from(IntArray::class.java, IntArray(0)),
        ClassParameter.from(Array<Bundle>::class.java, arrayOf<Bundle>()), ClassParameter.from(Long::class.javaPrimitiveType, 0L))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun sunmiAndKeyboardReadingsReachThePageOnceWithinDedup() {
        provision()
        val a = launchBrowser()
        val page = a.bridge!!.call("scanner.start", """{"sources":["sunmi","keyboard"],"beep":false,"dedupMs":1000}""")
        // The reply lists the sources in request order and reports the camera as off.
        assertEquals("""{"active":true,"sources":["sunmi","keyboard"],"camera":false}""", page.result.toString())
        // Sends the broadcast the scanner listens for, with the code in the data extra, then idles
        // so the receiver runs.
        fun sunmi(code: String) = a.sendBroadcast(Intent(ScannerController.SUNMI_ACTION).putExtra("data", code)).also { idle() }
        fun keys(code: String) {
            // Maps each digit to its key code, KEYCODE_0 plus the digit, and ends the reading with
            // Enter.
            for (d in code) a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (d - '0')))
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            idle()
        }
        // Surrounding spaces are trimmed, so the event carries the bare code.
        sunmi(" 7501031311309 ")
        keys("7501031311309") // el mismo código dentro de dedupMs es un rebote
        // 1001 ms of looper time passes the 1000 ms window, so the third reading is reported
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001))
        keys("7501031311309")
        // Only two events arrive: the broadcast reading, and the keyboard reading after the
        // window, each tagged with its source.
        assertEquals(listOf("sunmi 7501031311309", "keyboard 7501031311309"),
            page.events("scan").map { it.getString("source") + " " + it.getString("code") })

        assertFalse(a.bridge!!.call("scanner.stop").result.getBoolean("active"))
        sunmi("7501031311316")
        // After stop, broadcasts no longer produce events, so the count stays at 2.
        assertEquals(2, page.events("scan").size)
    }

    @Test fun scannerRefusesInvalidSources() {
        provision()
        val bridge = launchBrowser().bridge!!
        assertEquals("INVALID_PARAMS", bridge.call("scanner.start", """{"sources":["laser"]}""").error.getString("code"))
        // A refused start leaves the scanner inactive.
        assertFalse(bridge.call("scanner.getStatus").result.getBoolean("active"))
    }

    @Test fun nfcReadsOnlyWhenSwitchedOnAndFollowsTheActivity() {
        provision()
        // The NFC feature must be present before the activity is built, so that a default adapter
        // exists.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The controller is kept so the test can pause and resume the activity.
        val c = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        waitUntil { c.get().webView != null }
        val bridge = c.get().bridge!!
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(c.get()))
        adapter.setEnabled(false)
        assertEquals("""{"available":true,"enabled":false,"reading":false}""", bridge.call("nfc.getStatus").result.toString())
        val off = bridge.call("nfc.startReading").error
        // Starting while NFC is off fails with a hardware error whose reason names the disabled
        // state.
        assertEquals("HARDWARE_ERROR", off.getString("code"))
        assertEquals("NFC_DISABLED", off.getString("reason"))

        adapter.setEnabled(true)
        val page = bridge.call("nfc.startReading")
        assertTrue(page.result.getBoolean("reading"))
        assertTrue(adapter.isInReaderMode)
        // Reader mode follows the activity: it is off while paused and on again after resume.
        c.pause()
        assertFalse(adapter.isInReaderMode)
        c.resume()
        assertTrue(adapter.isInReaderMode)
        // A tag with a four-byte id and no technologies.
        adapter.dispatchTagDiscovered(tag(byteArrayOf(0x04, 0x7A, 0x1F, 0x2B)))
        idle()
        // The uid is the id bytes written as upper-case hex, two characters per byte, in order.
        assertEquals("047A1F2B", page.events("nfc").single().getString("uid"))

        assertFalse(bridge.call("nfc.stopReading").result.getBoolean("reading"))
        // Stopping turns reader mode off as well as clearing the reading flag.
        assertFalse(adapter.isInReaderMode)
    }
}
