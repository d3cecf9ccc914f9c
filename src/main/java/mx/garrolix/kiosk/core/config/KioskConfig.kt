package mx.garrolix.kiosk.core.config

/**
 * Configuración del kiosco.
 */
data class KioskConfig(
    val deviceName: String = "",
    val startUrl: String = "",
    val allowedHosts: List<String> = emptyList(),
    val bridgeOrigins: List<String> = emptyList(),

    val orientation: ScreenOrientation = ScreenOrientation.AUTO,
    val immersive: Boolean = true,
    val keepScreenOn: Boolean = true,

    val autoReloadMinutes: Int = 0,
    val reloadOnReconnect: Boolean = true,

    val allowFileUpload: Boolean = true,
    val allowCamera: Boolean = false,
    val allowLocation: Boolean = true,

    val clearSessionOnStart: Boolean = false,

    val launchOnBoot: Boolean = true,

    val kioskLockTask: Boolean = true,

    val showAdminButton: Boolean = true,

    // Ancho de papel del dispositivo en mm.
    val paperWidthMm: Int = 0,

    val allowReprint: Boolean = true,

    // PIN de desbloqueo, guardado como hash.
    val pinHash: String = "",
) {
    /** Kiosco aprovisionado: tiene URL de inicio y PIN configurados. */
    val isProvisioned: Boolean
        get() = startUrl.isNotBlank() && pinHash.isNotBlank()
}
