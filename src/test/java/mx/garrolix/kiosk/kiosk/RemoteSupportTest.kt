/*
 * Exercises remote support through BrowserActivity under Robolectric. start provisions a lock-task
 * kiosk whose start URL and bridge origin are a local HTTPS server, with a known PIN. installZoho
 * registers a fake installed remote-support app with a launcher activity, and serveZoho publishes
 * a download manifest with a SHA-256 hash for each piece on that server. The tests cover
 * device-owner sessions that widen the lock-task allowlist and are ended from AdminActivity,
 * maintenance mode that leaves lock task and relocks on return, and the PIN-gated bridge call.
 * They also cover download checks on hashes, device-specific splits and the signer.
 */
package mx.garrolix.kiosk.kiosk

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.admin.AdminActivity
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.browser.deliver
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.security.PinHasher
import mx.garrolix.kiosk.kiosk.RemoteSupport.Phase
import mx.garrolix.kiosk.kiosk.RemoteSupport.ZOHO_PACKAGE
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Soporte remoto con Zoho Assist: dentro de Lock Task como Device Owner, o en mantenimiento. */
@RunWith(RobolectricTestRunner::class)
class RemoteSupportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val am = app.getSystemService(ActivityManager::class.java)
    /**
     * JUnit builds a new test object per test, so each test gets its own server and close stops
     * it.
     */
    private val pos = LocalHttps()
    /**
     * Sent as the liga parameter of the bridge call; the PIN test expects it back unchanged as the
     * ACTION_VIEW data.
     */
    private val liga = "https://assist.zoho.com/registro?clave=abc123"

    @After fun close() = pos.close()

    private fun start(): ActivityController<BrowserActivity> {
        // The loopback host and the server's base must be allowed as host and bridge origin, or
        // the page and the bridge calls from pos.base would be refused.
        provision(KioskConfig(deviceName = "Caja 1", startUrl = "${pos.base}/venta", allowedHosts = listOf("127.0.0.1"),
            bridgeOrigins = listOf(pos.base), kioskLockTask = true))
        // Stores the hash of PIN so enterPin's entry is accepted.
        runBlocking { ServiceLocator.config.setPinHash(PinHasher.hash(PIN)) }
        // Clears PIN-attempt state kept statically by KioskController, which otherwise carries
        // over between tests in the same JVM.
        KioskController.resetPinAttempt()
        // setup runs create, start and resume; the WebView appears asynchronously, hence the wait.
        return Robolectric.buildActivity(BrowserActivity::class.java).setup().also { c -> waitUntil { c.get().webView != null } }
    }

    private fun installZoho() {
        val pm = shadowOf(app.packageManager)
        // versionName "1.2" is what RemoteSupport.status reports back in the device-owner test.
        pm.installPackage(PackageInfo().apply {
            packageName = ZOHO_PACKAGE; versionName = "1.2"
            applicationInfo = ApplicationInfo().apply { packageName = ZOHO_PACKAGE; enabled = true }
        })
        val main = ComponentName(ZOHO_PACKAGE, "$ZOHO_PACKAGE.Main")
        pm.addActivityIfNotPresent(main)
        // A MAIN/LAUNCHER filter makes the package launchable, so openZoho has an activity to
        // start.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun lockState() = am.lockTaskModeState

    @Test fun asDeviceOwnerZohoOpensInsideLockTaskUntilTheSessionEnds() {
        installZoho()
        val admin = KioskController.adminComponent(app)
        // Device owner is set before start, so the kiosk enters lock task as owner and can change
        // the allowlist.
        shadowOf(dpm).setDeviceOwner(admin)
        val c = start()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState())
        assertEquals(RemoteSupport.Status(true, "1.2", true, true), RemoteSupport.status(app))

        assertTrue(RemoteSupport.openZoho(c.get()))
        assertEquals(ZOHO_PACKAGE, shadowOf(c.get()).nextStartedActivity.component!!.packageName)
        // Opening as owner appends the remote app and SYSTEM_UI after the kiosk's own package, so
        // lock task stays LOCKED while the other app is in front.
        assertEquals(listOf(app.packageName, ZOHO_PACKAGE, RemoteSupport.SYSTEM_UI), dpm.getLockTaskPackages(admin).toList())
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState())
        // Returning to the browser moves the phase back to IDLE, yet the owner session stays open
        // until ended explicitly.
        c.pause().resume()
        assertEquals(Phase.IDLE, RemoteSupport.phase)
        assertTrue(RemoteSupport.sessionOpen)

        // El panel de administración termina la sesión.
        val panel = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // The end button is shown only while a session is open, and hidden after the click.
        assertEquals(View.VISIBLE, panel.binding.remoteEndButton.visibility)
        panel.binding.remoteEndButton.performClick()
        assertEquals(View.GONE, panel.binding.remoteEndButton.visibility)
        assertFalse(RemoteSupport.sessionOpen)
        // Ending the session shrinks the allowlist back to the kiosk package alone.
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
    }

    @Test fun withoutDeviceOwnerZohoOpensInMaintenanceAndTheKioskReturns() {
        installZoho()
        val c = start()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState())
        // Without device owner the allowlist cannot change, so openZoho leaves lock task (NONE)
        // and opens no session.
        assertTrue(RemoteSupport.openZoho(c.get()))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState())
        assertFalse(RemoteSupport.sessionOpen)
        // Un regreso dentro de la gracia de arranque no cuenta; después de salir a Zoho, sí.
        assertFalse(RemoteSupport.onBrowserResumed(c.get()))
        c.pause().resume()
        assertEquals(Phase.IDLE, RemoteSupport.phase)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState())
    }

    @Test fun bridgeRemoteSupportAsksPinThenOpensTheRegistrationLinkInMaintenance() {
        installZoho()
        shadowOf(dpm).setDeviceOwner(KioskController.adminComponent(app))
        val c = start()
        // The first reply only reports pinRequested; the link opens after the PIN dialog is
        // confirmed.
        assertTrue(remoteSupport(c.get()).getJSONObject("result").getBoolean("pinRequested"))
        enterPin()
        // Opening happens asynchronously after the dialog is confirmed, so the test waits for the
        // started activity.
        waitUntil { shadowOf(c.get()).peekNextStartedActivity() != null }
        val open = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(liga, open.dataString)
        // LAUNCHING lasts from opening the link until the browser resumes, when it returns to IDLE
        // and relocks.
        assertEquals(Phase.LAUNCHING, RemoteSupport.phase)
        // Android no abre otra app dentro de Lock Task si no está en su lista: también el dueño sale.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState())
        c.pause().resume()
        assertEquals(Phase.IDLE, RemoteSupport.phase)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState())
    }

    @Test fun missingZohoComesFromThePosServerAndASplitWithAnotherHashIsRefused() {
        // Nothing is installed, so the remote app must come from the server; the armeabi-v7a
        // split, which matches the Robolectric CPU, carries a hash that cannot match.
        serveZoho(badHash = "split_config.armeabi_v7a.apk")
        val c = start()
        remoteSupport(c.get())
        val pin = enterPin()
        // Identity comparison: it waits until a dialog other than the PIN dialog is the latest
        // one.
        waitUntil { ShadowDialog.getLatestDialog() !== pin }
        assertEquals("No se pudo instalar Zoho Assist: La pieza split_config.armeabi_v7a.apk no coincide con su huella: no se instala.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // No activity is started when a piece is rejected.
        assertEquals(null, shadowOf(c.get()).peekNextStartedActivity())
    }

    @Test fun downloadTakesThisDevicesSplitsAndRequiresZohosKey() {
        serveZoho()
        // The archive info for the downloaded base.apk reports signer "0bad", so the signer check
        // fails.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "zoho/base.apk").absolutePath,
            PackageInfo().apply { packageName = ZOHO_PACKAGE; signingInfo = signedBy("0bad") })
        // Only startUrl is given, yet the pieces are found on that same server.
        val config = KioskConfig(startUrl = "${pos.base}/venta")
        // The listing below is read after the failure, so the selected pieces stay in the cache.
        // Only the arm v7a ABI split, the mdpi density split and the es and en language splits are
        // taken; arm64, xhdpi and fr are skipped.
        assertEquals("La app descargada NO está firmada por Zoho: no se instala.",
            assertThrows(IllegalArgumentException::class.java) { runBlocking { ZohoInstaller.descargar(app, config) } }.message)
        // Robolectric: CPU armeabi-v7a, pantalla mdpi.
        assertEquals(listOf("base.apk", "split_config.armeabi_v7a.apk", "split_config.en.apk", "split_config.es.apk", "split_config.mdpi.apk"),
            File(app.cacheDir, "zoho").list()!!.sorted())
    }

    /**
     * Each body is "pieza <name>", served under /descargas/zoho-assist/. For badHash the hash is
     * taken over a single zero byte instead of the body, so that piece never verifies.
     */
    private fun serveZoho(badHash: String? = null) {
        val pieces = JSONArray()
        for ((name, kind, value) in listOf(
            Triple("base.apk", "base", ""), Triple("split_config.arm64_v8a.apk", "abi", "arm64-v8a"),
            Triple("split_config.armeabi_v7a.apk", "abi", "armeabi-v7a"), Triple("split_config.mdpi.apk", "dpi", "mdpi"),
            Triple("split_config.xhdpi.apk", "dpi", "xhdpi"), Triple("split_config.es.apk", "lang", "es"),
            Triple("split_config.en.apk", "lang", "en"), Triple("split_config.fr.apk", "lang", "fr"),
        )) {
            val bytes = "pieza $name".toByteArray()
            pos.files["/descargas/zoho-assist/$name"] = bytes
            // Lowercase two-digit hex per byte, giving 64 characters for a SHA-256 digest.
            val hash = MessageDigest.getInstance("SHA-256").digest(if (name == badHash) byteArrayOf(0) else bytes)
            pieces.put(JSONObject().put("nombre", name).put("tipo", kind).put("valor", value)
                .put("sha256", hash.joinToString("") { "%02x".format(it) }))
        }
        // The manifest lists the package, its version and the pieces, each with a name, a type
        // (base, abi, dpi or lang), a value and a hash.
        pos.files["/descargas/zoho-assist/manifest.json"] = JSONObject().put("paquete", ZOHO_PACKAGE)
            .put("version", "1.2").put("archivos", pieces).toString().toByteArray()
    }

    /**
     * Sent with origin pos.base, which start allowed as a bridge origin; exactly one reply message
     * is expected.
     */
    private fun remoteSupport(a: BrowserActivity): JSONObject = a.bridge!!
        .deliver("""{"v":1,"id":"r1","method":"app.remoteSupport","params":{"liga":"$liga"}}""", origin = pos.base)
        .messages.single()

    private fun enterPin(): AlertDialog {
        // Runs the posted main-thread work so the PIN dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The same PIN whose hash start stored.
        dialog.findViewById<EditText>(R.id.pinInput)!!.setText(PIN)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    private companion object { const val PIN = "1357" }
}
