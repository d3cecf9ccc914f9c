package mx.garrolix.kiosk.hardware.printer

/** Ticket completo: una lista ordenada de [TicketLine]. */
data class Ticket(
    val jobId: String,
    val lines: List<TicketLine>,
    val copies: Int = 1,
    val cut: Boolean = true,
    val openDrawer: Boolean = false,
)
