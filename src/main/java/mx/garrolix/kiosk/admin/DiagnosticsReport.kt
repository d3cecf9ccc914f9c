/*
 * Produces one plain-text report with Spanish labels. It first asks the printing service, if there
 * is one, for live status and job stats, then passes that pre-rendered printer block to a
 * synchronous builder that gathers every other section. Only the printer query suspends. The rest
 * reads hardware detection, WebView, permission checks, kiosk controller state, remote-support
 * state, the given config and the log tail, in a fixed section order. Two StringBuilder extensions
 * keep the format uniform: a blank line plus a boxed title for each section, and two-space
 * indented "key: value" rows where blank values become a dash.
 */
package mx.garrolix.kiosk.admin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import mx.garrolix.kiosk.BuildConfig
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.hardware.printer.PrintJobStore
import mx.garrolix.kiosk.kiosk.BootPermission
import mx.garrolix.kiosk.kiosk.KioskController
import mx.garrolix.kiosk.kiosk.RemoteSupport

/**
 * Builds the diagnostics report: app, device, WebView, permissions,
 * kiosk state, the live printer status and recent log lines.
 */
object DiagnosticsReport {

    /**
     * Suspends because the printer status call does; with no printing service the report is still
     * built, with a placeholder in place of the printer section.
     */
    suspend fun build(context: Context, config: KioskConfig): String {
        val printing = ServiceLocator.printing
            ?: return buildText(context, config, "  (sin impresora soportada)")
        val status = printing.printer.status()
        val printerDetail = buildString {
            appendLine("  Controlador: ${printing.printer.id}")
            // The vendor code is appended in parentheses only when non-null, so a vendor code of
            // 17 renders as "… · message (17)" and a null one adds nothing.
            appendLine("  Estado: ${status.code} · ${status.message}${status.vendorCode?.let { " ($it)" } ?: ""}")
            appendLine("  Papel: ${status.paperWidthMm ?: "—"} mm · Cortador: ${status.hasCutter ?: "—"}")
            appendLine("  Modelo: ${status.name ?: "—"} · Versión: ${status.version ?: "—"}")
            val stats = printing.stats()
            // An empty stats map is printed as {ninguno=0} through Map.toString instead of an
            // empty {}.
            append("  Trabajos ${PrintJobStore.RETENTION_DAYS} días: ${stats.ifEmpty { mapOf("ninguno" to 0) }}")
        }
        return buildText(context, config, printerDetail)
    }

    /** Assembles the full report text around the already rendered printer section. */
    private fun buildText(context: Context, config: KioskConfig, printer: String): String = buildString {
        // Hardware detection runs on every report build; its info, vendor services, capabilities
        // and displays feed the sections below.
        val hardware = ServiceLocator.hardware.detect()
        val info = hardware.info

        section("Aplicación")
        line("Versión", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${BuildConfig.BUILD_TYPE}")
        line("Paquete", context.packageName)

        section("Equipo")
        line("Fabricante / marca", "${info.manufacturer} / ${info.brand}")
        line("Modelo", "${info.model} (${info.device})")
        line("Android", "${info.androidVersion} (API ${info.sdkInt})")
        line("Parche de seguridad", info.securityPatch)
        line("Compilación (firmware)", info.firmwareBuild)
        line("Proveedor de hardware", hardware.providerId)

        section("Servicios del fabricante")
        // The note prints only when the map is empty, which is exactly when the loop below writes
        // nothing.
        if (hardware.vendorServices.isEmpty()) appendLine("  (ninguno consultado para este fabricante)")
        for ((pkg, version) in hardware.vendorServices) {
            // A null version is rendered as "no instalado"; any non-null version is shown as
            // installed with that version.
            line(pkg, if (version != null) "instalado v$version" else "no instalado")
        }

        section("Capacidades")
        for (cap in hardware.capabilities) {
            line(cap.label, "${cap.state}${if (cap.detail.isNotBlank()) " · ${cap.detail}" else ""}")
        }

        section("Impresora")
        // The printer block ends without a newline on both paths (the last call is append, or the
        // placeholder has none), so appendLine closes it.
        appendLine(printer)

        section("Pantallas")
        for (display in hardware.displays) {
            line(
                "#${display.id} ${display.name}",
                "${display.widthPx}x${display.heightPx} @${display.densityDpi}dpi" +
                    if (display.isPresentation) " · PRESENTACIÓN" else "",
            )
        }

        section("WebView")
        val webViewPackage = WebViewCompat.getCurrentWebViewPackage(context)
        line("Motor", webViewPackage?.let { "${it.packageName} ${it.versionName}" } ?: "desconocido")
        // Feature support is queried against the WebView installed at report time, not cached.
        line("WEB_MESSAGE_LISTENER (puente)", yesNo(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)))
        line("DOCUMENT_START_SCRIPT (SDK automático)", yesNo(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)))
        line("Depuración remota", yesNo(BuildConfig.DEBUG))

        section("Permisos Android")
        line("Cámara", granted(context, Manifest.permission.CAMERA))
        line("NFC", granted(context, Manifest.permission.NFC))
        line("Arranque automático", granted(context, Manifest.permission.RECEIVE_BOOT_COMPLETED))
        line("Abrir sola al encender (mostrar sobre otras apps)", yesNo(BootPermission.granted(context)))

        section("Modo quiosco")
        line("Modo actual", KioskController.currentMode(context).name)
        line("Device Owner", yesNo(KioskController.isDeviceOwner(context)))
        line("Lock Task activo", yesNo(KioskController.isInLockTask(context)))
        line("App de inicio predeterminada", yesNo(KioskController.isDefaultHome(context)))
        line("Suspendido por admin", yesNo(ServiceLocator.kioskSuspended))

        section("Soporte remoto")
        val zoho = RemoteSupport.status(context)
        line(
            "Zoho Assist (${RemoteSupport.ZOHO_PACKAGE})",
            if (zoho.installed) "instalado ${zoho.versionName.orEmpty()}${if (zoho.enabled) "" else " (deshabilitado)"}"
            else "no instalado",
        )
        line("Registro y sesión", "verificar en Zoho Assist")
        line("Otras apps de Zoho", RemoteSupport.otherZohoApps(context).joinToString().ifBlank { "ninguna" })
        line("Play Store", yesNo(RemoteSupport.hasPlayStore(context)))
        line("Sesión abierta en el quiosco", yesNo(RemoteSupport.sessionOpen))

        section("Configuración")
        line("Equipo", config.deviceName)
        // The start URL passes through AppLog.redactUrl, so the report carries only its redacted
        // form.
        line("URL principal", AppLog.redactUrl(config.startUrl))
        line("Dominios permitidos", config.allowedHosts.joinToString())
        line("Orígenes con hardware", config.bridgeOrigins.joinToString().ifBlank { "(ninguno)" })
        line("Orientación", config.orientation.name)
        // Zero or negative minutes both read "no"; 15 reads "15 min".
        line("Recarga automática", if (config.autoReloadMinutes > 0) "${config.autoReloadMinutes} min" else "no")

        section("Registro (últimas líneas)")
        // Asks AppLog for its last 150 lines; a blank result prints "(vacío)".
        val log = AppLog.tail(150)
        appendLine(log.ifBlank { "(vacío)" })
    }

    private fun StringBuilder.section(title: String) {
        appendLine()
        appendLine("── $title ──")
    }

    private fun StringBuilder.line(key: String, value: String) {
        // Blank values, including whitespace-only ones, become an em dash so every row shows a
        // value.
        appendLine("  $key: ${value.ifBlank { "—" }}")
    }

    private fun yesNo(value: Boolean) = if (value) "sí" else "no"

    private fun granted(context: Context, permission: String) =
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) "concedido" else "no concedido"
}
