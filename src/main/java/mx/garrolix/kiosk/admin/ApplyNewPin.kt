/*
 * Changes the admin PIN by hashing it off the caller's thread, saving only the hash to the config,
 * then closing the dialog, setting result RESULT_CONFIG_CHANGED and showing a confirmation.
 */
package mx.garrolix.kiosk.admin

import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.PinHasher

/** Aplica el PIN nuevo: lo hashea fuera del hilo principal y actualiza la configuración. */
internal suspend fun applyNewPin(activity: AdminActivity, dialog: AlertDialog, pin: String) {
    // After withContext returns, the code resumes on the caller's dispatcher for the dialog and
    // result steps.
    val hash = withContext(Dispatchers.Default) { PinHasher.hash(pin) }
    ServiceLocator.config.setPinHash(hash)
    AppLog.i("PIN de administrador cambiado")
    dialog.dismiss()
    activity.setResult(AdminActivity.RESULT_CONFIG_CHANGED)
    MaterialAlertDialogBuilder(activity)
        .setMessage("PIN actualizado.")
        .setPositiveButton("Aceptar", null)
        .show()
}
