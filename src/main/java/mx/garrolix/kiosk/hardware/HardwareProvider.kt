package mx.garrolix.kiosk.hardware

import mx.garrolix.kiosk.hardware.display.CustomerDisplayManager
import mx.garrolix.kiosk.hardware.printer.PrinterManager

/**
 * Abstracción de hardware para kiosks con Android común. Todos los providers
 * devuelven un [HardwareReport].
 */
interface HardwareProvider {
    /** Identificador del provider, p. ej. "generic-android". */
    val id: String

    /** Información del equipo y lo que este vendor puede exponer. */
    fun detect(): HardwareReport

    /** Control de impresora (si el vendor la implementa). */
    fun printer(): PrinterManager? = null

    /** Visor publicitario propietario (si el vendor lo implementa). */
    fun vendorDisplay(): CustomerDisplayManager? = null
}
