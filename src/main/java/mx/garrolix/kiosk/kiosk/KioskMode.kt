package mx.garrolix.kiosk.kiosk

/**
 * Modo de quiosco en que se está. Sale del estado del sistema, no de la configuración.
 */
enum class KioskMode {
    /** Solo modo inmersivo, sin fijar la app. */
    IMMERSIVE,

    /** La app es la de inicio predeterminada. */
    HOME_LAUNCHER,

    /** Pantalla fijada sin Device Owner. */
    SCREEN_PINNED,

    /** Lock Task bloqueado, como el que impone un Device Owner. */
    LOCK_TASK,
}
