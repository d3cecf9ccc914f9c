package mx.garrolix.kiosk.hardware.printer

/** Estado de un trabajo de impresión. */
enum class JobStatus { PENDING, PRINTED, FAILED }
