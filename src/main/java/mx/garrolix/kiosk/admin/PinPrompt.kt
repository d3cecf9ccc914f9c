/*
 * Shows a modal dialog that gates admin actions behind a PIN, and refuses to open while the shared
 * `ServiceLocator.pinGuard` reports an active lockout. `show` checks the lock, builds the dialog
 * and routes both the positive button and the keyboard's Done action into `attempt`. `attempt`
 * verifies the entered PIN against the stored hash off the main thread. On a match it reports
 * success to the guard and runs the callback; on a mismatch it records the failure and either
 * shows an inline error or reopens in lockout mode.
 */
package mx.garrolix.kiosk.admin

import android.text.InputType
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.PinGuard
import mx.garrolix.kiosk.core.security.PinHasher
import mx.garrolix.kiosk.databinding.DialogPinBinding

/**
 * Diálogo para verificar el PIN de administrador con bloqueo temporal ante intentos fallidos.
 */
object PinPrompt {

    /** @param pinHash hash del PIN configurado. */
    fun show(activity: AppCompatActivity, pinHash: String, onSuccess: () -> Unit) {
        val guard = ServiceLocator.pinGuard
        val lockMs = guard.remainingLockMillis()
        if (lockMs > 0) {
            MaterialAlertDialogBuilder(activity)
                .setTitle("Acceso bloqueado")
                .setMessage("Demasiados intentos. Espere ${lockMs / 1000 + 1} segundos.")
                .setPositiveButton("Aceptar", null)
                .show()
            return
        }

        val b = DialogPinBinding.inflate(LayoutInflater.from(activity))
        b.pinInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("PIN de administrador")
            .setView(b.root)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Entrar", null) // se reasigna abajo para no cerrar ante error
            .create()

        dialog.setOnShowListener {
            // The listener is replaced here, once the dialog is shown, so a wrong PIN does not
            // auto-dismiss the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                attempt(b, activity, guard, dialog, onSuccess, pinHash)
            }
            b.pinInput.requestFocus()
        }
        // La acción "Listo" del IME también valida.
        b.pinInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true consumes the Done action so the keyboard's default handling does
                // not also run.
                attempt(b, activity, guard, dialog, onSuccess, pinHash); true
            } else false
        }
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    private fun attempt(
        b: DialogPinBinding,
        activity: AppCompatActivity,
        guard: PinGuard,
        dialog: AlertDialog,
        onSuccess: () -> Unit,
        pinHash: String
    ) {
        // Empty or null input becomes "" and is verified like any other PIN.
        val pin = b.pinInput.text?.toString().orEmpty()
        b.pinLayout.error = null
        // La verificación del hash se hace fuera del hilo principal.
        activity.lifecycleScope.launch {
            // Launched in the activity's lifecycle scope, so the check is cancelled if the
            // activity is destroyed.
            val ok = withContext(Dispatchers.Default) { PinHasher.verify(pin, pinHash) }
            if (ok) {
                guard.onSuccess()
                AppLog.i("Acceso de administrador concedido")
                dialog.dismiss()
                onSuccess()
            } else {
                guard.onFailure()
                AppLog.w("PIN de administrador incorrecto")
                b.pinInput.setText(null)
                // Read after onFailure so the failure that reaches the limit triggers the lock
                // message at once.
                val remaining = guard.remainingLockMillis()
                if (remaining > 0) {
                    dialog.dismiss()
                    show(activity, pinHash, onSuccess) // reabre ya en modo bloqueo
                } else {
                    b.pinLayout.error = "PIN incorrecto"
                }
            }
        }
    }
}
