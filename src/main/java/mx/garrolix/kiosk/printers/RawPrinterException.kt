package mx.garrolix.kiosk.printers

/** Fallo al enviar a una impresora de red o Bluetooth, con su código (p. ej. `PRINT_FAILED`). */
class RawPrinterException(val code: String, message: String) : Exception(message)
