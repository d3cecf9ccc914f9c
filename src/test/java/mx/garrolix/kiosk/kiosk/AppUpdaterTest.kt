/*
 * Exercises the self-update path against LocalHttps, which serves whatever is placed in pos.files.
 * The installed app gets signing info from OURS. publish places a version file and APK bytes under
 * the download paths. downloadParsesAs tells the package manager what the saved APK would parse
 * as, because Robolectric reads no real archive. Tests follow check, then download with its
 * package and signer checks, then install through a PackageInstaller session whose result reaches
 * UpdateReceiver, and also how UpdateReceiver handles user-action and failure statuses.
 */
package mx.garrolix.kiosk.kiosk

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import mx.garrolix.kiosk.admin.AdminActivity
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import mx.garrolix.kiosk.core.config.KioskConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Autoactualización desde el servidor HTTPS de la URL principal (aquí en 127.0.0.1). */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pos = LocalHttps()
    /**
     * The start URL sits on the local server, so AppUpdater looks for the version file on that
     * same host.
     */
    private val config = KioskConfig(deviceName = "Caja 1", startUrl = "${pos.base}/venta", allowedHosts = listOf("127.0.0.1"),
        bridgeOrigins = listOf(pos.base), kioskLockTask = false)

    init {
        // La app instalada, firmada con la llave OURS.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(OURS)
    }

    @After fun close() = pos.close()

    private fun publish(version: String) {
        // The trailing newline is tolerated: sameVersionIsNotOffered publishes 0.9.0 this way and
        // nothing is offered.
        pos.files["/descargas/ISTC-Kiosk-Browser.version"] = "$version\n".toByteArray()
        pos.files["/descargas/ISTC-Kiosk-Browser.apk"] = "APK $version".toByteArray()
    }

    /** Robolectric no analiza APKs: lo que Android leería de la APK descargada en [version]. */
    private fun downloadParsesAs(version: String, pkg: String, code: Long, signer: String) =
        shadowOf(app.packageManager).setPackageArchiveInfo(
            File(app.cacheDir, "actualizacion/ISTC-Kiosk-Browser-$version.apk").absolutePath,
            PackageInfo().apply { packageName = pkg; longVersionCode = code; signingInfo = signedBy(signer) },
        )

    @Test fun adminPanelOffersNewerVersionAndHandsTheVerifiedApkToTheInstaller() {
        provision(config)
        publish("0.9.1")
        downloadParsesAs("0.9.1", app.packageName, 13, OURS)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // The panel loads its config asynchronously, so the update button is clicked only after
        // startUrl has arrived.
        waitUntil { admin.loaded.startUrl.isNotEmpty() }
        admin.binding.updateButton.performClick()
        waitUntil { admin.binding.updateStatus.text.startsWith("Hay") }
        assertEquals("Hay una versión nueva: 0.9.1 (tienes 0.9.0).", admin.binding.updateStatus.text.toString())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog downloads and verifies the APK before the panel finishes with the
        // install result.
        waitUntil { admin.isFinishing }
        assertEquals(AdminActivity.RESULT_INSTALL_UPDATE, shadowOf(admin).resultCode)
        // The APK path travels back in the result intent, and its contents match the bytes the
        // server published.
        val apk = File(shadowOf(admin).resultIntent.getStringExtra(AdminActivity.EXTRA_APK)!!)
        assertEquals("APK 0.9.1", apk.readText())

        // Lo que BrowserActivity hace con RESULT_INSTALL_UPDATE.
        AppUpdater.install(app, apk)
        // install opens exactly one installer session, owned by this package.
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // Idling lets the session deliver its status broadcast to UpdateReceiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateReceiver::class.java.name, shadowOf(app).broadcastIntents.last().component!!.className)
    }

    @Test fun updateReceiverActsOnTheInstallerStatus() {
        AppUpdater.install(app, File(app.cacheDir, "u.apk").apply { writeText("APK") })
        val id = app.packageManager.packageInstaller.allSessions.single().sessionId
        // FLAG_NO_CREATE returns only a pending intent that install already registered with the
        // session id as request code, so !! fails otherwise.
        val result = PendingIntent.getBroadcast(app, id, Intent(app, UpdateReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        fun status(code: Int, extras: Intent.() -> Unit) {
            // The installer status is supplied as extras when the pending intent is sent, as the
            // platform does.
            result.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, code).apply(extras))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // For a pending user action, the receiver starts the confirmation intent it was handed,
        // adding NEW_TASK because a receiver has no activity task.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent(CONFIRM)) }
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(CONFIRM, confirm.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failure status shows a toast that includes the installer's message.
        status(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Sin espacio") }
        assertEquals("No se completó la instalación: Sin espacio", ShadowToast.getTextOfLatestToast())
    }

    @Test fun sameVersionIsNotOffered() {
        publish("0.9.0")
        // check returns null when the published version equals the installed 0.9.0.
        assertNull(runBlocking { AppUpdater.check(config) })
    }

    @Test fun apkOfAnotherPackageOrKeyIsRefusedAndDeleted() {
        publish("0.9.1")
        // check parses no APK; the package and signer are checked only in download.
        val update = runBlocking { AppUpdater.check(config) }!!
        downloadParsesAs("0.9.1", "com.otra.app", 13, OURS)
        assertEquals("La APK es de otra app (com.otra.app).",
            assertThrows(IllegalStateException::class.java) { runBlocking { AppUpdater.download(app, update) } }.message)
        // The refused file is removed from the cache folder.
        assertFalse(File(app.cacheDir, "actualizacion/ISTC-Kiosk-Browser-0.9.1.apk").exists())
        downloadParsesAs("0.9.1", app.packageName, 13, "0bad")
        assertEquals("La APK no está firmada con la misma llave que la instalada: no se instala.",
            assertThrows(IllegalStateException::class.java) { runBlocking { AppUpdater.download(app, update) } }.message)
    }

    private companion object {
        const val OURS = "5a17c0de"
        const val CONFIRM = "android.content.pm.action.CONFIRM_INSTALL"
    }
}
