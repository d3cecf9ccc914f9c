/*
 * Admin diagnostics screen: it shows a text report and lets the administrator refresh it, copy it
 * to the clipboard, save it as a .txt file, clear the app log, or force a crash. refresh() builds
 * the report off the main thread and puts it in reportText. The copy and save actions then read
 * whatever text that view holds at the moment. Saving writes the file on Dispatchers.IO and
 * returns to the main thread to show the resulting location or the error.
 */
package mx.garrolix.kiosk.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.databinding.ActivityDiagnosticsBinding

class DiagnosticsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDiagnosticsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiagnosticsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.refreshButton.setOnClickListener { refresh() }
        binding.saveFileButton.setOnClickListener { saveToFile() }
        binding.crashTestButton.setOnClickListener { simulateFatalCrash() }
        binding.copyButton.setOnClickListener {
            val cm = getSystemService(ClipboardManager::class.java)
            cm.setPrimaryClip(ClipData.newPlainText("Diagnóstico ISTC Kiosk", binding.reportText.text))
            Toast.makeText(this, "Diagnóstico copiado", Toast.LENGTH_SHORT).show()
        }
        // The new log entry is written after clear(), so the emptied log records who cleared it
        // before the report is rebuilt.
        binding.clearLogButton.setOnClickListener {
            AppLog.clear()
            AppLog.i("Registro borrado por el administrador")
            refresh()
        }
        // Fills the report as soon as the screen opens, so copy and save have content even if
        // refresh is never pressed.
        refresh()
    }

    private fun simulateFatalCrash() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Probar reinicio automático")
            .setMessage("La app se cerrará como si hubiera fallado y debe volver a abrirse sola en unos segundos.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Probar") { _, _ ->
                AppLog.w("Prueba de reinicio automático solicitada por el administrador")
                // Nothing catches this exception, so it escapes the click listener on the main
                // thread and ends the process as an unhandled failure.
                throw IllegalStateException("Prueba de reinicio automático")
            }
            .show()
    }

    /**
     * Guarda el diagnóstico como archivo .txt en Descargas.
     *
     * API 29+: MediaStore, en Descargas/ISTC Kiosk.
     * Versiones anteriores: getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) de la app.
     */
    private fun saveToFile() {
        // The view text is read here, on the main thread, before the coroutine switches to the IO
        // dispatcher.
        val content = binding.reportText.text.toString()
        val fileName = "diagnostico-istc-kiosk-" +
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any exception is turned into a Result, including the MediaStore error, a null
                // from the !! below, or an I/O failure. The outcome is then handled back on the
                // main thread.
                runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        saveToDownloadsMediaStore(fileName, content)
                    } else {
                        // getExternalFilesDir can return null when shared storage is unavailable.
                        // The !! then throws, and the user sees a failure toast.
                        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                        File(dir, fileName).writeText(content)
                        // The absolute path is the location shown to the administrator.
                        File(dir, fileName).absolutePath
                    }
                }
            }
            result.onSuccess { location ->
                AppLog.i("Diagnóstico guardado en $location")
                MaterialAlertDialogBuilder(this@DiagnosticsActivity)
                    .setTitle("Diagnóstico guardado")
                    .setMessage("Archivo:\n$location\n\nCópielo a una memoria USB desde el administrador de archivos del equipo.")
                    .setPositiveButton("Aceptar", null)
                    .show()
            }.onFailure { error ->
                AppLog.e("No se pudo guardar el diagnóstico", error)
                Toast.makeText(this@DiagnosticsActivity, "No se pudo guardar: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveToDownloadsMediaStore(fileName: String, content: String): String {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ISTC Kiosk")
        }
        // A null from insert becomes an IllegalStateException. Its message reaches the failure
        // toast.
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("MediaStore no devolvió destino")
        contentResolver.openOutputStream(uri)!!.use { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
        }
        // The returned path is built from the requested name rather than read back from the
        // provider, and serves only as display text.
        return "Descargas/ISTC Kiosk/$fileName"
    }

    private fun refresh() {
        binding.reportText.setText("Analizando el equipo…")
        lifecycleScope.launch {
            // The configuration is read on the main thread, and only the report building runs on
            // Dispatchers.Default.
            val config = ServiceLocator.config.current()
            val report = withContext(Dispatchers.Default) {
                // A failure while building becomes report text, so the view always receives a
                // string.
                runCatching { DiagnosticsReport.build(applicationContext, config) }
                    .getOrElse { "Error al generar diagnóstico: ${it.message}" }
            }
            // This runs back on the main thread. lifecycleScope cancels the coroutine if the
            // activity is destroyed first.
            binding.reportText.setText(report)
        }
    }
}
