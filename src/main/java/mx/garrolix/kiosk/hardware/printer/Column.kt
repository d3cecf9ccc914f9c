package mx.garrolix.kiosk.hardware.printer

/** Columna de una fila alineada: [weight] define su ancho proporcional. */
data class Column(val weight: Int, val align: Align)
