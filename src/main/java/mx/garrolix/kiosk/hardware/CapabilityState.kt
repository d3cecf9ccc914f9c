package mx.garrolix.kiosk.hardware

/** Estado de una capacidad de hardware. */
enum class CapabilityState { AVAILABLE, DETECTED, UNAVAILABLE, UNKNOWN }
