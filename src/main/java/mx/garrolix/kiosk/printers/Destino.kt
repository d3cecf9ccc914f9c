/*
 * Names the two target printers, each with a key and a display name used in log messages.
 */
package mx.garrolix.kiosk.printers

/** Impresora destino: la de tickets/recibos (roles) o la de etiquetas (adhesivos). */
enum class Destino(val clave: String, val nombre: String) {
    TICKET("ticket", "tickets"),
    ETIQUETA("label", "etiquetas"),
}
