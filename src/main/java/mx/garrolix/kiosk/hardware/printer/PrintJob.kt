package mx.garrolix.kiosk.hardware.printer

/**
 * Un trabajo de impresión en el historial local.
 */
data class PrintJob(
    val jobId: String,
    val origin: String,
    val status: JobStatus,
    val createdAt: Long,
    val printedAt: Long?,
    val attempts: Int,
    val reprints: Int,
    val error: String?,
    val payload: String,
)
