package mx.garrolix.kiosk.hardware.printer

/**
 * Manager de impresora térmica.
 *
 * Todo son `suspend` para no bloquear el UI thread.
 */
interface PrinterManager {
    /** Estado de la impresora. */
    suspend fun status(): PrinterStatus

    /** ¿La caja registradora está abierta? */
    suspend fun isDrawerOpen(): Boolean?

    /** Abre la caja registradora. */
    suspend fun openDrawer()

    /** Imprime el ticket. */
    suspend fun print(ticket: Ticket)

    /** Identificador del manager. */
    val id: String
}
