/*
 * Holds one printer's connection settings and derives from them whether it is usable and a
 * readable label.
 */
package mx.garrolix.kiosk.printers

/**
 * Ajuste de UNA impresora (de roles o de etiquetas). [tipo]: "red" | "bt" | "" (sin configurar).
 */
data class AjusteImpresora(
    val tipo: String = "",
    val host: String = "",
    val puerto: Int = 9100,
    val btDireccion: String = "",
    val btNombre: String = "",
) {
    /**
     * Active only when the type has its matching address: a host for "red", a Bluetooth address
     * for "bt"; any other type, including "", is inactive.
     */
    val activa: Boolean get() =
        (tipo == "red" && host.isNotBlank()) || (tipo == "bt" && btDireccion.isNotBlank())

    fun descripcion(): String = when {
        tipo == "red" && host.isNotBlank() -> "Red $host:$puerto"
        // Prefers the device name and falls back to the address when the name is blank.
        tipo == "bt" && btDireccion.isNotBlank() ->
            "Bluetooth " + btNombre.ifBlank { btDireccion }
        else -> "Sin configurar"
    }
}
