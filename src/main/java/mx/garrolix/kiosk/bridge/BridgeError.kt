/*
 * Lists the error codes the native bridge can reject with: BridgeException carries one, and
 * BridgeProtocol.error writes its name as the code and its defaultMessage when no message is
 * given.
 */
package mx.garrolix.kiosk.bridge

/**
 * Error vocabulary of the native bridge. The code names are sent to JS; the
 * `defaultMessage` is human-readable Spanish text.
 */
enum class BridgeError(val defaultMessage: String) {
    /**
     * The constant names go to JS verbatim through name, so renaming one changes the code the
     * frontend receives.
     */
    INVALID_MESSAGE("Mensaje con formato inválido"),
    INVALID_PARAMS("Parámetros inválidos"),
    UNSUPPORTED_VERSION("Versión de protocolo no soportada"),
    ORIGIN_DENIED("Este origen no tiene acceso al hardware"),
    FRAME_DENIED("Solo el documento principal puede usar el puente (iframes bloqueados)"),
    UNKNOWN_METHOD("Método desconocido"),
    NOT_IMPLEMENTED("Función aún no disponible en esta versión"),
    NOT_SUPPORTED("El equipo no tiene este hardware"),
    PERMISSION_DENIED("Operación no autorizada"),
    RATE_LIMITED("Demasiadas solicitudes"),
    BUSY("El dispositivo está ocupado"),
    CANCELLED("El usuario canceló la operación"),
    TIMEOUT("Tiempo de espera agotado"),
    HARDWARE_ERROR("Error del dispositivo"),
    INTERNAL_ERROR("Error interno"),
}
