package mx.garrolix.kiosk.hardware.printer

/** Distingue una impresión nueva de un duplicado detectado por `jobId`. */
enum class PrintResultStatus {
    /** El job se imprimió en esta llamada. */
    PRINTED,

    /** El `jobId` ya se había impreso antes. */
    DUPLICATE,
}
