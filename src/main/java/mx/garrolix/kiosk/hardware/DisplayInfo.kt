package mx.garrolix.kiosk.hardware

/** Una pantalla/display detectado. */
data class DisplayInfo(
    val id: Int,
    val name: String,
    val widthPx: Int,
    val heightPx: Int,
    val densityDpi: Int,
    val isPresentation: Boolean,
)
