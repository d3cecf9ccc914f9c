/*
 * Runs first-time setup by collecting a start URL, an app name and a PIN, checking them, and then
 * saving the configuration and PIN hash before opening the browser screen. save() checks the input
 * on the main thread and shows an error on each field that fails. Only when every check passes
 * does it disable the button and start a coroutine tied to the activity's lifecycle. That
 * coroutine adds the URL's host to the allowed hosts, and adds its origin to the bridge origins if
 * hardware access is checked. It then saves the configuration, hashes and stores the PIN, opens
 * BrowserActivity and finishes.
 */
package mx.garrolix.kiosk.admin

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.OriginPolicy
import mx.garrolix.kiosk.core.security.PinHasher
import mx.garrolix.kiosk.databinding.ActivitySetupBinding

/** Asistente de primera ejecución: captura URL raíz + PIN y otorga el host. */
class SetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySetupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.saveButton.setOnClickListener { save() }
    }

    private fun save() {
        val url = ConfigValidator.normalizeStartUrl(binding.urlInput.text.toString())
        val pin = binding.pinInput.text.toString()
        val pinConfirm = binding.pin2Input.text.toString()

        // Clearing earlier errors first means a retry shows only the current failures.
        binding.urlLayout.error = null
        binding.pinLayout.error = null
        binding.pin2Layout.error = null

        var ok = true
        if (url == null) { binding.urlLayout.error = "Escriba una dirección HTTPS válida"; ok = false }
        // The confirmation is compared only when the format check passes, so at most one PIN field
        // shows an error.
        if (!PinHasher.isValidFormat(pin)) {
            binding.pinLayout.error = "De 4 a 12 dígitos"; ok = false
        } else if (pin != pinConfirm) {
            binding.pin2Layout.error = "Los PIN no coinciden"; ok = false
        }
        // Checking url == null again lets Kotlin smart-cast url to non-null for the coroutine
        // below.
        if (!ok || url == null) return

        // The button stays disabled so a second tap cannot start another save while the coroutine
        // runs.
        binding.saveButton.isEnabled = false
        lifecycleScope.launch {
            val host = ConfigValidator.hostOf(url)!!
            val originUrl = OriginPolicy.originOf(url)!!
            val repo = ServiceLocator.config
            val current = repo.current()

            // distinct() stops repeated setups from adding duplicates; for example, ["a.mx"] plus
            // "a.mx" stays ["a.mx"].
            val config = current.copy(
                deviceName = binding.nameInput.text.toString().trim(),
                startUrl = url,
                allowedHosts = (current.allowedHosts + host).distinct(),
                bridgeOrigins = if (binding.grantHardware.isChecked)
                    (current.bridgeOrigins + originUrl).distinct() else current.bridgeOrigins,
            )
            repo.save(config)
            // The hash runs on Dispatchers.Default, keeping that work off the UI thread.
            val hash = withContext(Dispatchers.Default) { PinHasher.hash(pin) }
            repo.setPinHash(hash)
            AppLog.i("Configuración inicial guardada (host $host)")

            // The browser opens only after both the configuration and the PIN hash have been
            // saved.
            startActivity(Intent(this@SetupActivity, BrowserActivity::class.java))
            finish()
        }
    }
}
