package mx.garrolix.kiosk.hardware.printer

/** Alineación de una columna. */
enum class Align { LEFT, CENTER, RIGHT }
