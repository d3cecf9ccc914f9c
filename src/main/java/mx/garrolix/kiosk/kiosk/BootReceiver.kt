/*
 * Opens the browser activity after the device boots or after this package is replaced. onReceive
 * filters the action, holds the broadcast open with goAsync, and reads the configuration in an IO
 * coroutine before starting the activity in a new task. Whatever happens inside that coroutine,
 * the pending result is finished at the end.
 */
package mx.garrolix.kiosk.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.core.log.AppLog

/**
 * Abre la app al arrancar el equipo o al actualizarla.
 *
 * Solo se abre si la app está provisionada. Al arrancar el equipo, además, el
 * auto-arranque tiene que estar activado; tras una actualización se abre siempre.
 *
 * `goAsync` mantiene vivo el receptor mientras la configuración se lee fuera del
 * hilo principal.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before goAsync is called, so no pending result is ever left
        // open.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> Unit
            else -> return
        }
        val porActualizacion = intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val cfg = ServiceLocator.config.current()
                // Provisioning gates both paths. If launchOnBoot is false, a boot broadcast opens
                // nothing, but an update broadcast still opens the browser.
                if (cfg.isProvisioned && (cfg.launchOnBoot || porActualizacion)) {
                    AppLog.i(
                        if (porActualizacion) "App actualizada: abriendo navegador"
                        else "Arranque del equipo: abriendo navegador"
                    )
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no task of
                    // its own to start the activity into.
                    context.startActivity(
                        Intent(context, BrowserActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            } catch (e: Throwable) {
                AppLog.e("No se pudo abrir al arrancar", e)
            } finally {
                // Finishing in finally releases the broadcast even when reading the config or
                // starting the activity throws; otherwise the system would hold it until it timed
                // out.
                pending.finish()
            }
        }
    }
}
