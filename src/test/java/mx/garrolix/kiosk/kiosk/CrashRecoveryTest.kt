/*
 * Checks that once CrashRecovery is installed, each uncaught exception on a background thread
 * leaves exactly one ELAPSED_REALTIME alarm two seconds ahead, whose PendingIntent opens
 * BrowserActivity. It also checks that a fourth crash in the same run schedules nothing. The
 * process-wide default handler is replaced with a no-op before install, so a crash does not end
 * the test JVM, and restoreHandler puts the earlier handler back after each test.
 */
package mx.garrolix.kiosk.kiosk

import android.app.AlarmManager
import android.os.SystemClock
import mx.garrolix.kiosk.browser.BrowserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Trabajo 8: CrashRecovery reabre BrowserActivity tras un fallo no atrapado, hasta 3 en 2 minutos. */
@RunWith(RobolectricTestRunner::class)
class CrashRecoveryTest {
    /**
     * Captured when the test object is built, before the test body replaces it, so restoreHandler
     * can put back the handler that was there before.
     */
    private val before = Thread.getDefaultUncaughtExceptionHandler()

    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(before)

    @Test fun uncaughtCrashSchedulesTheRelaunchButNotTheFourthWithinTwoMinutes() {
        val app = RuntimeEnvironment.getApplication()
        // El manejador del sistema (mataría el proceso) se sustituye por uno que no hace nada.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashRecovery.install(app)
        val am = app.getSystemService(AlarmManager::class.java)
        // The uncaught handler runs on the dying thread before it ends, so join guarantees the
        // alarm is already scheduled when the assertions read it.
        fun crash() = Thread { throw IllegalStateException("falla") }.run { start(); join() }
        repeat(3) {
            crash()
            val alarm = shadowOf(am).scheduledAlarms.single()
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
            // Exact equality needs the Robolectric clock to stand still between the crash and this
            // check.
            assertEquals(SystemClock.elapsedRealtime() + 2_000, alarm.triggerAtMs)
            assertEquals(BrowserActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
            // Cancelling leaves the list empty again, so single() on the next pass sees only that
            // crash's alarm; all four crashes happen with no clock movement, so the fourth falls
            // inside the same two-minute window.
            am.cancel(alarm.operation)
        }
        crash()
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
    }
}
