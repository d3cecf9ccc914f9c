/*
 * Counts wrong admin PINs in memory and locks the prompt for a while once they pile up: the fifth
 * failure in a row locks for 30 s, and every further failure locks again for twice as long, up to
 * 5 minutes, until a correct PIN resets the count. Time is read from SystemClock.elapsedRealtime,
 * so changing the device clock does not shorten a lock. A process restart clears it.
 */
package mx.garrolix.kiosk.core.security

import android.os.SystemClock

/** Bloqueo temporal del PIN ante intentos fallidos repetidos. */
class PinGuard {
    private var failures = 0
    private var lockedUntil = 0L

    /** Milisegundos que faltan de bloqueo; 0 si se puede intentar. */
    @Synchronized
    fun remainingLockMillis(): Long = (lockedUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

    @Synchronized
    fun onSuccess() {
        failures = 0
        lockedUntil = 0L
    }

    @Synchronized
    fun onFailure() {
        failures++
        if (failures >= MAX_FAILURES) {
            val lockMs = (BASE_LOCK_MS shl (failures - MAX_FAILURES).coerceAtMost(10)).coerceAtMost(MAX_LOCK_MS)
            lockedUntil = SystemClock.elapsedRealtime() + lockMs
        }
    }

    private companion object {
        const val MAX_FAILURES = 5
        const val BASE_LOCK_MS = 30_000L
        const val MAX_LOCK_MS = 5 * 60_000L
    }
}
