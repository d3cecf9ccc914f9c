package mx.garrolix.kiosk.bridge

/**
 * Thrown by command handlers to reject with a typed bridge error.
 */
class BridgeException(
    val code: BridgeError,
    message: String = code.defaultMessage,
    val reason: String? = null,
) : Exception(message)
