/*
 * Sends the system broadcasts BootReceiver answers and checks whether it starts BrowserActivity.
 * Provisioned with launchOnBoot, boot opens the browser; without it only a package replacement
 * does, and an unprovisioned config opens nothing for either.
 */
package mx.garrolix.kiosk.kiosk

import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.core.config.KioskConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/** Trabajo 9: BootReceiver, por los avisos del sistema que declara el manifiesto. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Envía [action], espera a que el receptor termine (goAsync) y da la actividad que abrió. */
    private fun broadcast(action: String): Intent? {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver instance registered from the manifest is looked up to reach its pending
        // result.
        val receiver = shadowOf(app).getReceiversForIntent(Intent(action)).single { it is BootReceiver }
        // Because the receiver calls goAsync, its work ends only when this future completes; the
        // 10-second limit keeps a hung receiver from blocking the test.
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
        // Yields null when nothing was started.
        return shadowOf(app).nextStartedActivity
    }

    private val config = KioskConfig(startUrl = "https://pos.example.mx/venta", allowedHosts = listOf("pos.example.mx"))

    @Test fun bootOpensTheBrowserWhenProvisionedWithLaunchOnBoot() {
        provision(config)
        val started = broadcast(Intent.ACTION_BOOT_COMPLETED)!!
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        // NEW_TASK is needed because the activity is started from a receiver context rather than
        // from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun withoutLaunchOnBootOnlyThePackageUpdateOpensIt() {
        provision(config.copy(launchOnBoot = false))
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(BrowserActivity::class.java.name, broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)!!.component!!.className)
    }

    @Test fun notProvisionedOpensNothing() {
        // A default KioskConfig counts as not provisioned.
        provision(KioskConfig())
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
        assertNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
