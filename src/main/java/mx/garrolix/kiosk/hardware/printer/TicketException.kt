package mx.garrolix.kiosk.hardware.printer

/** Error al construir o validar un ticket. */
class TicketException(message: String) : Exception(message)
