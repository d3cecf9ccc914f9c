package mx.garrolix.kiosk.hardware.printer

/** Fallo de la impresora con su código (ver [PrinterCodes]) y el texto para la UI. */
class PrinterException(val code: String, message: String) : Exception(message)
