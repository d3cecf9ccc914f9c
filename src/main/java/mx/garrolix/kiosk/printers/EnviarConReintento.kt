/*
 * Sends bytes through a target printer's link with exactly one retry, turning a final failure into
 * a RawPrinterException.
 */
package mx.garrolix.kiosk.printers

import kotlinx.coroutines.CancellationException
import mx.garrolix.kiosk.core.log.AppLog

/**
 * Envía [bytes] a la impresora [d]: si el primer intento falla, cierra el canal y reintenta
 * UNA vez. Solo si vuelve a fallar propaga.
 */
suspend fun enviarConReintento(
    d: Destino,
    a: AjusteImpresora,
    bytes: ByteArray,
    trozo: Int,
    pausaMs: Int,
) {
    val enlace = RawPrinters.enlace(d, a)
    try {
        enlace.enviar(bytes, trozo, pausaMs)
    } catch (intento1: Throwable) {
        // Una cancelación sigue su curso; cualquier otro fallo → descartar canal y reintentar.
        if (intento1 is CancellationException) throw intento1
        AppLog.w("Impresora de ${d.nombre}: reintento tras ${intento1.message}")
        // The link is closed first, and then the same link object sends again.
        enlace.cerrar()
        try {
            enlace.enviar(bytes, trozo, pausaMs)
        } catch (e: Throwable) {
            if (e is RawPrinterException || e is CancellationException) throw e
            throw RawPrinterException(
                "PRINT_FAILED",
                "No se pudo imprimir en ${a.descripcion()}: ${e.message}",
            )
        }
    }
}
