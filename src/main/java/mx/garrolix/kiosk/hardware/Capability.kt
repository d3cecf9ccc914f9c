package mx.garrolix.kiosk.hardware

/** Una capacidad puntual del equipo (escáner, impresora, pantalla, etc.). */
data class Capability(
    val key: String,
    val label: String,
    val state: CapabilityState,
    val detail: String = "",
)
