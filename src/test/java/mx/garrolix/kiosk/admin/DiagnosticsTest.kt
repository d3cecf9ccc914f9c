/*
 * Opens DiagnosticsActivity on a provisioned kiosk and checks the plain-text report it renders
 * into reportText, then tests the copy, save-to-Downloads and clear-log buttons. Every test goes
 * through open(), which builds the activity and polls until the log heading appears, because the
 * report text is filled in after setup returns. The @Before step restarts the services, saves a
 * known config and writes one log line. That gives each report fixed values to look for and a
 * marker in its log tail.
 */
package mx.garrolix.kiosk.admin

import android.content.ClipboardManager
import android.content.ContentUris
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.hardware.restartServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Trabajo 7: DiagnosticsActivity, abierta desde el panel. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun provisioned() {
        restartServices()
        // The start URL carries user info and a query token so that the report's masking can be
        // checked: the expected line keeps scheme, host and path and cuts the query down to "?…".
        provision(KioskConfig(deviceName = "Caja 1", startUrl = "https://u:p@pos.example.mx/venta?token=secreto",
            allowedHosts = listOf("pos.example.mx"), autoReloadMinutes = 15))
        // This entry must later appear after the Registro heading, which shows that the report
        // includes the recent log.
        AppLog.i("marca de prueba")
    }

    /**
     * Polls through waitUntil, with its 15 s limit, until the Registro heading is present; that
     * heading is taken as the sign that the report text has been filled in.
     */
    private fun open() = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        .also { a -> waitUntil { a.report().contains("── Registro") } }

    private fun DiagnosticsActivity.report() = findViewById<TextView>(R.id.reportText)!!.text.toString()

    @Test fun reportHoldsEverySectionConfigAndLogTail() {
        val r = open().report()
        // Each heading is matched together with its surrounding ── marks, so a word that happens
        // to appear inside a value cannot satisfy the check.
        listOf("Aplicación", "Equipo", "Servicios del fabricante", "Capacidades", "Impresora", "Pantallas",
            "WebView", "Permisos Android", "Modo quiosco", "Soporte remoto", "Configuración", "Registro (últimas líneas)",
        ).forEach { assertTrue(it, r.contains("── $it ──")) }
        assertTrue(r, r.contains("  Equipo: Caja 1\n  URL principal: https://pos.example.mx/venta?…\n"))
        assertTrue(r.contains("  Recarga automática: 15 min"))
        assertTrue(r.contains("(sin impresora soportada)"))
        // The token from the start URL's query must not leak anywhere in the report.
        assertFalse(r.contains("secreto"))
        // Searching only after the Registro heading ties the marker to the log section and not to
        // some other part of the report.
        assertTrue(r.substringAfter("── Registro").contains("marca de prueba"))
    }

    @Test fun copyAndSaveToDownloads() {
        val a = open()
        // Copy must place exactly the displayed report text on the clipboard, as its first item.
        a.findViewById<View>(R.id.copyButton)!!.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(a.report(), clip.getItemAt(0).text.toString())

        a.findViewById<View>(R.id.saveFileButton)!!.performClick()
        // The confirmation dialog is the signal that saving finished, so MediaStore is only
        // queried after it shows.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Lo guardado se lee de vuelta por MediaStore (el MediaProvider de Robolectric).
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val cols = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH)
        // Exactly one Downloads row must exist, so a second saved file or a stray file would make
        // this fail.
        val (id, name, dir) = a.contentResolver.query(downloads, cols, null, null, null)!!.use { c ->
            assertEquals(1, c.count); c.moveToFirst(); Triple(c.getLong(0), c.getString(1), c.getString(2))
        }
        // The file name is fixed text followed by eight digits, a dash, six digits and .txt.
        assertTrue(name, name.matches(Regex("diagnostico-istc-kiosk-\\d{8}-\\d{6}\\.txt")))
        // trimEnd accepts RELATIVE_PATH whether or not it has a trailing slash.
        assertEquals("Download/ISTC Kiosk", dir.trimEnd('/'))
        val saved = a.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!.use { it.readBytes() }
        // The bytes read back as UTF-8 must equal the on-screen report, including its non-ASCII
        // heading marks.
        assertEquals(a.report(), saved.toString(Charsets.UTF_8))
        val shown = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        // The dialog shows the folder under its Spanish name, Descargas, while the stored path
        // uses Download; the generated file name is appended to it.
        assertTrue(shown.contains("Descargas/ISTC Kiosk/$name"))
    }

    @Test fun clearLogLeavesOnlyTheClearingEntry() {
        val a = open()
        a.findViewById<View>(R.id.clearLogButton)!!.performClick()
        waitUntil { a.report().contains("── Registro") }
        val tail = a.report().substringAfter("── Registro (últimas líneas) ──\n").trim()
        // Exactly one line must remain: earlier entries, including the marker, are gone, and the
        // only line is the info-level entry that clearing writes.
        assertEquals(1, tail.lines().size)
        assertTrue(tail, tail.endsWith("I Registro borrado por el administrador"))
    }
}
