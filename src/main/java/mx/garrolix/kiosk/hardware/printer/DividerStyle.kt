package mx.garrolix.kiosk.hardware.printer

/** Estilo de un separador horizontal. */
enum class DividerStyle { SOLID, DOTTED, EMPTY }
