/*
 * Serializes every printer action behind one coroutine mutex and runs it on the IO dispatcher,
 * using the job store to make ticket printing idempotent by jobId. A new ticket is checked in the
 * store, recorded as an attempt, printed copy by copy, marked printed or failed, and only then may
 * open the drawer. Reprints rebuild the ticket from the stored JSON payload. Test prints and
 * drawer opens share the lock but bypass the store.
 */
package mx.garrolix.kiosk.hardware.printer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mx.garrolix.kiosk.core.log.AppLog

import org.json.JSONObject

/**
 * Cola de impresión **serializada** (un mutex) + idempotencia sobre la
 * [PrintJobStore], para evitar impresiones paralelas y duplicadas.
 */
internal class PrintCoordinator(
    val printer: PrinterManager,
    private val store: PrintJobStore,
) {
    private val mutex = Mutex()
    /**
     * Touched only under the mutex; set even when prune throws, so pruning is tried once per
     * instance.
     */
    private var pruned = false

    /** Imprime un ticket de la app. Idempotente por `jobId`. */
    suspend fun printTicket(ticket: Ticket, origin: String, rawJson: String): PrintOutcome =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // Poda perezosa en la primera impresión del proceso; los errores se ignoran.
                if (!pruned) {
                    runCatching { store.prune() }
                    pruned = true
                }

                // The check runs inside the lock, so two concurrent calls with the same jobId
                // cannot both pass it; any status other than PRINTED, including a failed attempt,
                // falls through and prints again.
                val existing = store.get(ticket.jobId)
                if (existing?.status == JobStatus.PRINTED) {
                    AppLog.w("Ticket ${ticket.jobId} ya impreso: se ignora (anti-duplicado)")
                    return@withContext PrintOutcome(
                        ticket.jobId, PrintResultStatus.DUPLICATE, existing.printedAt,
                    )
                }

                // Recorded before printing so a later failure can be marked against this job.
                store.beginAttempt(ticket.jobId, origin, rawJson)
                runPrint(ticket)
            }
        }

    /**
     * Reimprime un ticket ya impreso desde el payload guardado: una sola copia,
     * sin abrir cajón, marcada como REIMPRESIÓN.
     */
    suspend fun reprint(jobId: String): PrintOutcome = mutex.withLock {
        withContext(Dispatchers.IO) {
            val job = store.get(jobId)
                ?: throw PrinterException("NOT_FOUND", "No existe el ticket $jobId en este equipo (se guardan ${PrintJobStore.RETENTION_DAYS} días)")
            if (job.status != JobStatus.PRINTED) {
                throw PrinterException("NOT_PRINTED", "El ticket $jobId no se ha impreso; use printTicket para reintentarlo")
            }
            // Built only from the stored payload, so the reprint shows the ticket as first
            // submitted.
            val original = TicketParser.parse(JSONObject(job.payload))
            val copy = original.copy(
                lines = listOf(
                    TicketLine.Text("*** REIMPRESIÓN ***", Align.CENTER, bold = true, size = TextSize.LARGE),
                ) + original.lines,
                openDrawer = false,
                copies = 1,
            )
            // A print failure throws before countReprint, so only completed reprints are counted.
            printCopies(copy)
            store.countReprint(jobId)
            AppLog.i("Reimpresión de $jobId")
            PrintOutcome(jobId, PrintResultStatus.PRINTED, System.currentTimeMillis())
        }
    }

    suspend fun printTest(ticket: Ticket) {
        mutex.withLock { withContext(Dispatchers.IO) { printer.print(ticket) } }
    }

    suspend fun openDrawer() {
        mutex.withLock { withContext(Dispatchers.IO) { printer.openDrawer() } }
    }

    /**
     * Reads without taking the mutex; any store error yields an empty map.
     */
    fun stats(): Map<String, Int> = runCatching { store.stats() }.getOrElse { emptyMap() }

    // ── Núcleo de impresión ──────────────────────────────────────────────────

    private suspend fun runPrint(ticket: Ticket): PrintOutcome {
        try {
            printCopies(ticket)
        } catch (e: PrinterException) {
            store.markFailed(ticket.jobId, e.code)
            AppLog.w("Ticket ${ticket.jobId} falló: ${e.code}")
            throw e
        } catch (t: Throwable) {
            store.markFailed(ticket.jobId, "PRINT_FAILED")
            AppLog.e("Ticket ${ticket.jobId} falló", t)
            throw PrinterException("PRINT_FAILED", t.message ?: PrinterCodes.message("PRINT_FAILED"))
        }
        // Reached only if every copy printed, and before the drawer step, so a drawer fault never
        // turns a printed ticket into a failed one.
        store.markPrinted(ticket.jobId)
        AppLog.i("Ticket ${ticket.jobId} impreso (${ticket.copies} copia/s)")

        // Stays null when no drawer was requested, separating "not asked" from "asked and failed".
        var drawerOpened: Boolean? = null
        var drawerError: String? = null
        if (ticket.openDrawer) {
            try {
                printer.openDrawer()
                drawerOpened = true
            } catch (e: PrinterException) {
                drawerOpened = false
                drawerError = e.code
                AppLog.w("Cajón no abrió tras ${ticket.jobId}: ${e.code}")
            }
        }

        return PrintOutcome(
            jobId = ticket.jobId,
            status = PrintResultStatus.PRINTED,
            printedAt = System.currentTimeMillis(),
            drawerOpened = drawerOpened,
            drawerError = drawerError,
        )
    }

    private suspend fun printCopies(ticket: Ticket) {
        // A copies value of zero or less prints nothing, yet runPrint still marks the job printed.
        repeat(ticket.copies) { printer.print(ticket) }
    }
}
