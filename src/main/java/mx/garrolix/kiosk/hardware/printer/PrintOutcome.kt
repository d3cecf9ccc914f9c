package mx.garrolix.kiosk.hardware.printer

/**
 * Resultado de una impresión. [status] distingue una impresión nueva de un duplicado
 * por `jobId`.
 *
 * [drawerOpened] y [drawerError] describen la apertura de la caja, si se reportó.
 */
data class PrintOutcome(
    val jobId: String,
    val status: PrintResultStatus,
    val printedAt: Long?,
    val drawerOpened: Boolean? = null,
    val drawerError: String? = null,
)
