/*
 * Installs a process-wide uncaught-exception handler that logs the crash and records its time in
 * private SharedPreferences. It then schedules an alarm to reopen the browser activity, unless too
 * many crashes fell inside the recent window. install captures whichever default handler exists
 * when it is called and passes every crash on to it afterwards. shouldRestart and scheduleRestart
 * run inside the dying process, so the timestamp write is synchronous and the relaunch is left to
 * AlarmManager.
 */
package mx.garrolix.kiosk.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.core.log.AppLog

/**
 * Se reabre sola cuando la app cierra por un fallo no atrapado.
 *
 * Solo actúa ante excepciones que nadie atrapó, y solo reabre la activity con el
 * navegador.
 *
 * Si cierra demasiadas veces seguidas dentro de la ventana, deja de reabrirla y
 * la deja cerrar.
 */
object CrashRecovery {

    /**
     * Crash times are kept under KEY_TIMES as one comma-separated string of epoch milliseconds.
     */
    private const val PREFS = "crash_recovery"
    private const val KEY_TIMES = "times"

    /** Ventana dentro de la cual se cuentan los cierres. */
    private const val WINDOW_MS = 2L * 60L * 1000L

    /** Cierres tolerados dentro de la ventana. A la cuarta, ya no. */
    private const val MAX_IN_WINDOW = 3

    /** Espera antes de reabrir la app. */
    private const val RESTART_DELAY_MS = 2_000L

    fun install(context: Context) {
        val app = context.applicationContext
        val previo = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                AppLog.e("Cierre inesperado en " + thread.name, error)
                if (shouldRestart(app)) {
                    scheduleRestart(app)
                } else {
                    AppLog.e("Demasiados cierres seguidos: no se reabre sola. Revise el Diagnóstico.")
                }
            } catch (e: Throwable) {
                // Nunca tapar el fallo original con uno propio al intentar recuperar.
            }
            // Se deja seguir el cierre normal: el handler anterior, o salir del proceso.
            previo?.uncaughtException(thread, error)
            ?: System.exit(10)
        }
    }

    /**
     * Cuenta este cierre. Responde si todavía cabe reabrir dentro de la ventana.
     *
     * `commit` y no `apply`: el proceso está por morir y una escritura asíncrona
     * podría perderse.
     */
    private fun shouldRestart(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        // Example with WINDOW_MS = 120000: the stored value is "1000,50000" and now is 130000.
        // 1000 is dropped because it is 129000 ms old, 50000 is kept, and now is appended, giving
        // [50000,130000]. Its size 2 ≤ 3, so the app restarts. Empty or unparsable entries are
        // removed by toLongOrNull.
        val recientes = (prefs.getString(KEY_TIMES, "") ?: "")
            .split(',')
            .mapNotNull { it.toLongOrNull() }
            .filter { ahora - it < WINDOW_MS }
            .plus(ahora)
        // The pruned list is stored even when a restart is refused, so later crashes keep counting
        // until older entries age out of the window.
        prefs.edit().putString(KEY_TIMES, recientes.joinToString(",")).commit()
        // With three crashes already inside the window, the list reaches 4 and this returns false.
        return recientes.size <= MAX_IN_WINDOW
    }

    private fun scheduleRestart(context: Context) {
        // CLEAR_TASK removes whatever remains of the old task, so the browser starts as the only
        // activity in a fresh task.
        val intent = Intent(context, BrowserActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK,
            )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every crash instead
        // of piling up separate ones.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // If there is no AlarmManager, it returns without scheduling or logging, and the crash
        // ends the app with no reopen.
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // ELAPSED_REALTIME ignores wall-clock changes, but it does not wake the device; the reopen
        // happens once the device is awake.
        alarms.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + RESTART_DELAY_MS,
            pending,
        )
        AppLog.w("Se reabrirá la app en ${RESTART_DELAY_MS / 1000} s")
    }
}
