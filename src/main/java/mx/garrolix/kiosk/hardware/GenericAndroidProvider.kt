/*
 * Builds a hardware report for any Android device using only standard platform services. detect()
 * combines the Build identity, the displays from DisplayManager and a fixed list of capability
 * checks. The class is open and its helpers are protected, so subclasses can reuse or extend them.
 * Printer and cash drawer are always UNKNOWN here.
 */
package mx.garrolix.kiosk.hardware

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.nfc.NfcAdapter
import android.os.Build
import android.util.DisplayMetrics

import mx.garrolix.kiosk.core.log.AppLog

/**
 * Provider base usando Android estándar y PackageManager.
 */
open class GenericAndroidProvider(protected val context: Context) : HardwareProvider {

    override val id: String = "generic-android"

    /**
     * displays() runs once here and once more inside genericCapabilities(), so the display list is
     * queried twice per detection.
     */
    override fun detect(): HardwareReport =
        HardwareReport(
            providerId = id,
            info = deviceInfo(),
            displays = displays(),
            capabilities = genericCapabilities(),
            vendorServices = emptyMap(),
        )

    /**
     * Any null Build field becomes an empty string, so every string field is non-null; vendor is
     * always "generic".
     */
    protected fun deviceInfo(): DeviceInfo = DeviceInfo(
        manufacturer = Build.MANUFACTURER ?: "",
        brand = Build.BRAND ?: "",
        model = Build.MODEL ?: "",
        device = Build.DEVICE ?: "",
        androidVersion = Build.VERSION.RELEASE ?: "",
        sdkInt = Build.VERSION.SDK_INT,
        securityPatch = Build.VERSION.SECURITY_PATCH ?: "",
        firmwareBuild = Build.DISPLAY ?: "",
        vendor = "generic",
    )

    protected fun displays(): List<DisplayInfo> {
        // Without a DisplayManager the device reports no displays, and the customer display check
        // then comes out UNAVAILABLE.
        val dm = context.getSystemService(DisplayManager::class.java) ?: return emptyList()
        // A display counts as a presentation display only if its id is in this category set. For
        // example, a second HDMI screen with id 2 in the set gets isPresentation true.
        val presentationIds = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map { it.displayId }.toSet()
        return dm.displays.map { d ->
            val m = DisplayMetrics().also { d.getRealMetrics(it) }
            DisplayInfo(
                id = d.displayId,
                name = d.name ?: "",
                widthPx = m.widthPixels,
                heightPx = m.heightPixels,
                densityDpi = m.densityDpi,
                isPresentation = d.displayId in presentationIds,
            )
        }
    }

    /**
     * The order of the list is fixed: NFC, camera, customer display, scanner, printer, cash
     * drawer, USB host, Bluetooth.
     */
    protected fun genericCapabilities(): List<Capability> {
        val pm = context.packageManager
        return buildList {
            // NFC: disponible si el equipo tiene el feature y el adaptador;
            // "encendido" solo si está habilitado en Ajustes.
            add(
                runCatching { NfcAdapter.getDefaultAdapter(context) }.getOrNull().let { adapter ->
                    when {
                        // If getDefaultAdapter throws, runCatching turns the adapter into null, so
                        // NFC is reported as UNAVAILABLE.
                        !pm.hasSystemFeature(PackageManager.FEATURE_NFC) || adapter == null ->
                            Capability(CapabilityKeys.NFC, "Lector NFC", CapabilityState.UNAVAILABLE, "El equipo no reporta NFC")
                        // DETECTED means the hardware exists but cannot be used until the user
                        // enables it.
                        !adapter.isEnabled ->
                            Capability(CapabilityKeys.NFC, "Lector NFC", CapabilityState.DETECTED, "NFC presente pero apagado en Ajustes")
                        else ->
                            Capability(CapabilityKeys.NFC, "Lector NFC", CapabilityState.AVAILABLE, "NFC encendido · UID y NDEF")
                    }
                }
            )
            // If the camera query fails, the error is logged and the count falls back to 0, which
            // marks both camera and scanner as not backed by a camera.
            val cams = runCatching {
                context.getSystemService(CameraManager::class.java)?.cameraIdList?.size ?: 0
            }.getOrElse { AppLog.w("No se pudo consultar cámaras", it); 0 }
            // Cámara: solo disponible si el feature existe y hay al menos una cámara real.
            add(
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && cams > 0) {
                    Capability(CapabilityKeys.CAMERA, "Cámara", CapabilityState.AVAILABLE, "$cams cámara(s)")
                } else {
                    Capability(CapabilityKeys.CAMERA, "Cámara", CapabilityState.UNAVAILABLE)
                }
            )
            // Names are joined with the default ", " separator. For example, one screen gives
            // "HDMI 1920x1080 · pantalla Android (Presentation)".
            val presentations = displays().filter { it.isPresentation }
            add(
                if (presentations.isNotEmpty()) {
                    Capability(CapabilityKeys.CUSTOMER_DISPLAY, "Pantalla de cliente",
                        CapabilityState.AVAILABLE,
                        presentations.joinToString { "${it.name} ${it.widthPx}x${it.heightPx}" } +
                            " · pantalla Android (Presentation)")
                } else {
                    Capability(CapabilityKeys.CUSTOMER_DISPLAY, "Pantalla de cliente",
                        CapabilityState.UNAVAILABLE,
                        "Android no reporta una segunda pantalla (puede existir un visor del fabricante)")
                }
            )
            // The scanner is never UNAVAILABLE, because keyboard-style readers cannot be ruled
            // out. It is AVAILABLE with a camera and UNKNOWN without one.
            add(
                Capability(CapabilityKeys.SCANNER, "Lector de códigos",
                    if (cams > 0) CapabilityState.AVAILABLE else CapabilityState.UNKNOWN,
                    if (cams > 0) "Cámara y lectores tipo teclado" else "Lectores tipo teclado (USB/Bluetooth)")
            )
            add(Capability(CapabilityKeys.PRINTER, "Impresora integrada", CapabilityState.UNKNOWN,
                "Android estándar no tiene impresora térmica integrada"))
            add(Capability(CapabilityKeys.CASH_DRAWER, "Cajón de dinero", CapabilityState.UNKNOWN))
            add(feature(pm, PackageManager.FEATURE_USB_HOST, CapabilityKeys.USB_HOST, "USB host"))
            add(feature(pm, PackageManager.FEATURE_BLUETOOTH, CapabilityKeys.BLUETOOTH, "Bluetooth"))
        }
    }

    /**
     * This helper only ever gives AVAILABLE or UNAVAILABLE, with an empty detail.
     */
    private fun feature(pm: PackageManager, feature: String, key: String, label: String) =
        Capability(key, label, if (pm.hasSystemFeature(feature)) CapabilityState.AVAILABLE else CapabilityState.UNAVAILABLE)
}
