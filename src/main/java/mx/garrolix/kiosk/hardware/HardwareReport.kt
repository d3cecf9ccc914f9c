/*
 * Immutable result of one provider's detection run, bundling device info, displays, capability
 * states and vendor service versions so callers can query them.
 */
package mx.garrolix.kiosk.hardware

/**
 * Foto de una corrida de detección: qué proveedor la hizo, qué dispositivo y pantallas
 * encontró y en qué estado quedó cada capacidad.
 */
data class HardwareReport(
    val providerId: String,
    val info: DeviceInfo,
    val displays: List<DisplayInfo>,
    val capabilities: List<Capability>,
    /** Versiones de servicios de fabricante (para SUNMI: el servicio de impresión; null si no está instalado). */
    val vendorServices: Map<String, String?>,
) {
    /**
     * Scans in list order and returns the first capability whose key matches, so later duplicates
     * are ignored; returns null when no key matches.
     */
    fun capability(key: String): Capability? = capabilities.firstOrNull { it.key == key }
}
