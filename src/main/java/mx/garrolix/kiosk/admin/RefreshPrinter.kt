/*
 * Builds the printer status text for the admin panel from a status query and per-job counts from
 * stats(), showing a dash wherever a field is unknown.
 */
package mx.garrolix.kiosk.admin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.hardware.printer.PrintCoordinator
import mx.garrolix.kiosk.hardware.printer.PrintJobStore

/** Actualiza el texto de estado de la impresora y los trabajos recientes. */
internal suspend fun refreshPrinter(activity: AdminActivity, printing: PrintCoordinator) {
    val status = printing.printer.status()
    // status() runs on the caller's context, and only stats() is moved to Dispatchers.IO.
    val stats = withContext(Dispatchers.IO) { printing.stats() }
    activity.binding.printerStatus.text = buildString {
        append(if (status.ready) "● " else "○ ").append(status.message)
        status.vendorCode?.let { append(" ($it)") }
        append("\nPapel: ").append(status.paperWidthMm?.let { "$it mm" } ?: "—")
        // hasCutter is a nullable Boolean, so the null (unknown) case gets its own dash branch.
        append(" · Cortador: ").append(
            when (status.hasCutter) { true -> "sí"; false -> "no (corte manual)"; null -> "—" },
        )
        status.name?.let { append("\nModelo: ").append(it) }
        status.version?.let { append(" · firmware ").append(it) }
        if (stats.isNotEmpty()) {
            append("\nÚltimos ${PrintJobStore.RETENTION_DAYS} días: ").append(
                stats.entries.joinToString { (job, n) -> "${activity.jobLabel(job)} $n" },
            )
        }
    }
}
