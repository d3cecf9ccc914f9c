package mx.garrolix.kiosk.hardware

/**
 * Ajuste de hardware compartido. Singleton: lo leen y actualizan distintas partes
 * de la app. Por ahora solo trae el ancho del papel.
 */
object HardwareSettings {

    /** Ancho del papel térmico en mm; 0 mientras nadie lo haya fijado. */
    @Volatile
    var paperWidthMm: Int = 0
}
