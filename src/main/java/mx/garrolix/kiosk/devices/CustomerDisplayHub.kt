/*
 * Routes customer-display bridge calls to whatever output the device has at the moment. That is
 * either a presentation display, shown through a cached CustomerScreen, or the vendor display from
 * ServiceLocator.hardware. current() checks the display list again on every call. It reuses the
 * screen only while its displayId still matches, and dismisses it when the display changes or
 * disappears. getInfo never touches that cache, showUrl works only on a CustomerScreen, and every
 * other method becomes a DisplayState passed to show.
 */
package mx.garrolix.kiosk.devices

import android.app.Activity
import android.hardware.display.DisplayManager
import android.view.Display
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.bridge.BridgeError
import mx.garrolix.kiosk.bridge.BridgeException
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.OriginPolicy
import mx.garrolix.kiosk.hardware.display.CustomerDisplayManager
import mx.garrolix.kiosk.hardware.display.DisplayParser
import mx.garrolix.kiosk.hardware.printer.PrinterException
import org.json.JSONObject

/**
 * Orquesta el segundo display. Busca una pantalla activa cada vez que se le
 * pide; si no hay pantalla de presentación, usa el visor del fabricante.
 */
class CustomerDisplayHub(
    private val activity: Activity,
    private val policy: OriginPolicy,
) {
    /**
     * Cached screen, kept across calls; current() compares its display by displayId to decide
     * whether it is still valid.
     */
    private var screen: CustomerScreen? = null

    private fun presentationDisplay(): Display? {
        val manager = activity.getSystemService(DisplayManager::class.java) ?: return null
        // With several presentation displays, the first one listed is used.
        return manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
    }

    private fun current(): CustomerDisplayManager? {
        val display = presentationDisplay()
        if (display != null) {
            val existing = screen
            // Same display id as last time: reuse it, keeping its loaded page and any queued
            // state.
            if (existing != null && existing.display.displayId == display.displayId) return existing
            existing?.dismiss()
            return CustomerScreen(activity, display, policy).also { screen = it }
        }
        // No presentation display now: close any leftover screen so it is never reused, then fall
        // back to the vendor display, which may be null.
        screen?.dismiss()
        screen = null
        return ServiceLocator.hardware.vendorDisplay()
    }

    /** Lo que conecta realmente en este equipo en este momento. */
    fun info(): JSONObject {
        val display = presentationDisplay()
        val vendor = ServiceLocator.hardware.vendorDisplay()
        // A presentation display takes priority over the vendor display, the same order current()
        // uses.
        return when {
            display != null -> JSONObject()
                .put("available", true)
                .put("type", "screen")
                .put("name", display.name)
                .put("canShowUrl", true)
            vendor != null -> JSONObject()
                .put("available", true)
                .put("type", vendor.kind)
                .put("canShowUrl", false)
            else -> JSONObject().put("available", false).put("type", "none").put("canShowUrl", false)
        }
    }

    suspend fun call(method: String, params: JSONObject): JSONObject {
        // Answered before current(), so asking for info never creates or dismisses a screen.
        if (method == "getInfo") return info()

        val target = current() ?: throw BridgeException(
            BridgeError.NOT_SUPPORTED,
            "Este equipo no tiene pantalla ni visor para el cliente",
        )

        if (method == "showUrl") {
            // The vendor display only receives DisplayState values, so asking it for a URL is
            // NOT_SUPPORTED.
            val screen = target as? CustomerScreen ?: throw BridgeException(
                BridgeError.NOT_SUPPORTED,
                "El visor de este equipo solo muestra cifras; no puede mostrar páginas web",
            )
            val url = params.optString("url")
            // Checked here so a refused address reaches the caller as PERMISSION_DENIED instead of
            // hitting CustomerScreen's own check.
            if (!policy.isNavigationAllowed(url)) {
                throw BridgeException(BridgeError.PERMISSION_DENIED, "La dirección no está en los dominios permitidos")
            }
            screen.showUrl(url)
            return JSONObject().put("shown", true).put("type", target.kind)
        }

        // Outside the try, so parsing errors are not turned into HARDWARE_ERROR; only
        // PrinterException is mapped, keeping its code.
        val state = DisplayParser.parse(method, params)
        try {
            target.show(state)
        } catch (e: PrinterException) {
            AppLog.e("Visor del cliente: $method falló (${e.code})", e)
            throw BridgeException(BridgeError.HARDWARE_ERROR, e.message ?: "El visor no respondió", e.code)
        }
        AppLog.i("Visor del cliente: $method en ${target.id} (tipo ${target.kind})")
        return JSONObject().put("shown", true).put("type", target.kind)
    }

    /** Cierra la pantalla del cliente, si hay una abierta. */
    fun release() {
        // A failure while dismissing is swallowed so the reference is still cleared and the next
        // call builds a new screen.
        runCatching { screen?.dismiss() }
        screen = null
        AppLog.i("Pantalla del cliente liberada")
    }
}
