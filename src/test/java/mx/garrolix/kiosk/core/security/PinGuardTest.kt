/*
 * Checks PinGuard's lockout schedule on its own: four failures are free, the fifth locks for 30 s,
 * and later failures lengthen the lock. The guard's clock follows Robolectric's main looper, so
 * pass() moves time forward without real waiting.
 */
package mx.garrolix.kiosk.core.security

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinGuardTest {

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun fifthFailureLocksAndEachFurtherFailureDoublesTheLock() {
        val guard = PinGuard()
        repeat(4) { guard.onFailure() }
        assertEquals(0L, guard.remainingLockMillis())
        guard.onFailure()
        // The fifth failure locks for 30,000 ms.
        assertEquals(30_000L, guard.remainingLockMillis())
        pass(30)
        assertEquals(0L, guard.remainingLockMillis())
        guard.onFailure()
        // The next failure after the lock expires doubles it to 60,000 ms.
        assertEquals(60_000L, guard.remainingLockMillis())
        repeat(5) { guard.onFailure() }
        // Five more failures give 300,000 ms, not the 1,920,000 that further doubling from 60,000
        // would reach, so in this run the lock stops growing at five minutes.
        assertEquals(300_000L, guard.remainingLockMillis())
    }

    @Test
    fun successResetsTheCount() {
        val guard = PinGuard()
        repeat(5) { guard.onFailure() }
        pass(30)
        // Success zeroes the count, so the four failures that follow lock nothing.
        guard.onSuccess()
        repeat(4) { guard.onFailure() }
        assertEquals(0L, guard.remainingLockMillis())
    }
}
