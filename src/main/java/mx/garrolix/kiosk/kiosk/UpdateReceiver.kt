/*
 * Handles the status broadcast that a PackageInstaller session sends back after an install is
 * committed. A pending-user-action status carries the system confirmation screen, which is started
 * here. Success is only logged. Every other status is logged and also shown to the user in a long
 * toast.
 */
package mx.garrolix.kiosk.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import mx.garrolix.kiosk.core.log.AppLog

/**
 * Recibe el resultado de una instalación con PackageInstaller.
 */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // -999 is the fallback when the status extra is absent, so such an intent lands in the
        // else branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // El intent de confirmación viaja como extra; hay que arrancarlo explícitamente.
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }

                AppLog.i("Actualización: Android pide confirmar la instalación")
                // NEW_TASK is needed because the start comes from a receiver context rather than
                // an activity; a missing extra or a failed start is only logged.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { i ->
                    runCatching { context.startActivity(i) }
                        .onFailure { AppLog.e("No se pudo mostrar la confirmación", it) }
                }
            }

            PackageInstaller.STATUS_SUCCESS ->
                AppLog.i("Actualización instalada")

            else -> {
                // A missing message becomes empty, and ifBlank then shows "cancelada" in the
                // toast.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                AppLog.w("Actualización no instalada (estado $status) $msg")
                Toast.makeText(
                    context,
                    "No se completó la instalación: ${msg.ifBlank { "cancelada" }}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
