/*
 * Holds the device identity, Android version, patch level and firmware build, plus the vendor
 * label of the provider that filled it in.
 */
package mx.garrolix.kiosk.hardware

data class DeviceInfo(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val androidVersion: String,
    val sdkInt: Int,
    val securityPatch: String,
    val firmwareBuild: String,
    /** Etiqueta del vendor que generó la información (el provider genérico usa "generic"). */
    val vendor: String,
)
