/*
 * Maps a printer status code to the Spanish text shown in the UI, the kind of message a
 * PrinterStatus carries next to its code.
 */
package mx.garrolix.kiosk.hardware.printer

/**
 * Traduce un código de estado de la impresora al mensaje para la UI. Cualquier
 * código no listado cae en "Estado desconocido".
 */
object PrinterCodes {
    /**
     * Matching is exact and case-sensitive, so "ready" or any unlisted code falls to the else
     * branch.
     */
    fun message(code: String): String = when (code) {
        "READY" -> "Lista"
        "PAPER_OUT" -> "Sin papel"
        "PAPER_JAM" -> "Papel atascado"
        "COVER_OPEN" -> "Tapa abierta"
        "OFFLINE" -> "Impresora fuera de línea"
        "OVERHEAT" -> "Impresora sobrecalentada, espere un momento"
        "CUTTER_ERROR" -> "Error del cortador"
        "NOT_CONNECTED" -> "No se pudo conectar con el servicio de impresión"
        "TIMEOUT" -> "La impresora no respondió a tiempo"
        "PRINT_FAILED" -> "La impresión falló"
        "UNSUPPORTED" -> "Función no soportada por esta impresora"
        else -> "Estado desconocido"
    }
}
