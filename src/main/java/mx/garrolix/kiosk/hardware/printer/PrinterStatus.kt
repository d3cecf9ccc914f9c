package mx.garrolix.kiosk.hardware.printer

/**
 * Estado de la impresora: [code] es el código de estado y [message] el texto
 * para la UI. [PrinterCodes.message] deriva un mensaje a partir del `code`.
 */
data class PrinterStatus(
    val ready: Boolean,
    val code: String,
    val message: String,
    /** Ancho de papel en mm, si se reporta. */
    val paperWidthMm: Int? = null,
    /** Identificador que reporta la impresora. */
    val name: String? = null,
    /** Versión reportada. */
    val version: String? = null,
    val hasCutter: Boolean? = null,
    /** Código propietario del fabricante que acompaña al estado, si lo hay. */
    val vendorCode: String? = null,
)
