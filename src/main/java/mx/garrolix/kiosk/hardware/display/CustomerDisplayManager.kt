package mx.garrolix.kiosk.hardware.display

import org.json.JSONException

/**
 * Pantalla del cliente.
 */
interface CustomerDisplayManager {
    /** Tipo de implementación de pantalla. */
    val kind: String
    /** Identificador de la pantalla. */
    val id: String
    /** Renderiza un estado. */
    @Throws(JSONException::class)
    suspend fun show(state: DisplayState)
}
