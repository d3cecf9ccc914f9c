/*
 * Extends the generic Android provider with the SUNMI print service, offering the printer, the
 * cash drawer and the customer display only while that service package is installed. detect starts
 * from the generic capability list and rewrites the printer, cashDrawer, customerDisplay and
 * scanner entries according to the service version. The LCD is built on the same lazily created
 * printer manager.
 */
package mx.garrolix.kiosk.hardware

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import mx.garrolix.kiosk.hardware.display.CustomerDisplayManager
import mx.garrolix.kiosk.hardware.display.SunmiLcdDisplay
import mx.garrolix.kiosk.hardware.printer.PrinterManager
import mx.garrolix.kiosk.hardware.printer.SunmiPrinterManager

/**
 * Proveedor **SUNMI**: impresora, cajón y visor del cliente a través del servicio de
 * impresión del fabricante.
 *
 * Los objetos se crean de forma perezosa, al pedirlos por primera vez.
 */
class SunmiProvider(context: Context) : GenericAndroidProvider(context) {

    override val id: String = "sunmi"

    private val printerManager: SunmiPrinterManager by lazy {
        // The paper width is read through a lambda, so later changes to
        // HardwareSettings.paperWidthMm reach the manager without rebuilding it.
        SunmiPrinterManager(context) { HardwareSettings.paperWidthMm }
    }
    private val lcd: SunmiLcdDisplay by lazy { SunmiLcdDisplay(printerManager) }

    /**
     * The package check runs on every call, so the lazy manager is created only once the service
     * has been found.
     */
    override fun printer(): PrinterManager? =
        if (packageVersion(PRINTER_SERVICE_PACKAGE) != null) printerManager else null

    override fun vendorDisplay(): CustomerDisplayManager? =
        if (packageVersion(PRINTER_SERVICE_PACKAGE) != null) lcd else null

    override fun detect(): HardwareReport {
        // The version is queried once, so vendorServices and the capability states agree.
        val services = mapOf(PRINTER_SERVICE_PACKAGE to packageVersion(PRINTER_SERVICE_PACKAGE))
        val printerVersion = services[PRINTER_SERVICE_PACKAGE]
        // Entries keep their order and only their state and description change; unknown keys pass
        // through unchanged.
        val capabilities = genericCapabilities().map { capability -> when (capability.key) {
            CapabilityKeys.PRINTER -> if (printerVersion != null)
                capability.copy(
                    state = CapabilityState.AVAILABLE,
                    detail = "PrinterX · servicio SUNMI v$printerVersion",
                )
            else capability.copy(
                state = CapabilityState.UNAVAILABLE,
                detail = "Servicio de impresión SUNMI no instalado",
            )
            CapabilityKeys.CASH_DRAWER -> if (printerVersion != null)
                // Without the service the drawer keeps its generic state, whereas the printer is
                // forced to unavailable.
                capability.copy(
                    state = CapabilityState.AVAILABLE,
                    detail = "Puerto de cajón de la terminal vía PrinterX",
                )
            else capability
            CapabilityKeys.CUSTOMER_DISPLAY -> when {
                // Upgrades only a display the generic check marked unavailable; an already
                // available one keeps its generic description.
                capability.state == CapabilityState.UNAVAILABLE && printerVersion != null -> capability.copy(
                    state = CapabilityState.AVAILABLE,
                    detail = "Visor del fabricante vía PrinterX (7 segmentos en el D3 Mini 58 mm)",
                )
                else -> capability
            }
            CapabilityKeys.SCANNER -> capability.copy(
                state = CapabilityState.AVAILABLE,
                detail = "Escáner SUNMI (broadcast com.sunmi.scanner o modo teclado) · cámara como respaldo",
            )
            else -> capability
        } }
        return HardwareReport(
            providerId = id,
            info = deviceInfo().copy(vendor = "sunmi"),
            displays = displays(),
            capabilities = capabilities,
            vendorServices = services,
        )
    }

    /** Versión del paquete del servicio de fabricante, o null si no está instalado. */
    private fun packageVersion(pkg: String): String? = try {
        // A null versionName becomes "?", so an installed package never reads as missing.
        context.packageManager.getPackageInfo(pkg, 0).versionName ?: "?"
    } catch (e: PackageManager.NameNotFoundException) {
        // Only a not-found package counts as absent; any other failure returns "?" and the service
        // is treated as installed.
        null
    } catch (e: Throwable) {
        "?"
    }

    companion object {
        /** Paquete del servicio de impresión SUNMI. */
        const val PRINTER_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"

        /** Fabricante o marca SUNMI. */
        fun isSunmiDevice(): Boolean =
            Build.MANUFACTURER.equals("SUNMI", ignoreCase = true) ||
                Build.BRAND.equals("SUNMI", ignoreCase = true)
    }
}
