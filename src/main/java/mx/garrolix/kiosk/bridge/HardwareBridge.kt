/*
 * Exposes native kiosk functions to web pages through a WebView message listener named ISTCNative,
 * routing each JSON request to an app, device, printer, display or NFC action and answering on the
 * same reply proxy. install registers the listener and, when the WebView supports it, injects the
 * bundled SDK script under the same origin rules. Every message passes frame, origin, rate, size,
 * shape and version checks in onMessage before a coroutine on the given scope runs dispatch and
 * posts either a result or an error. The last proxy that sent a valid request is kept for emit,
 * and onNavigationStarted drops it once the page leaves that origin.
 */
package mx.garrolix.kiosk.bridge

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.BuildConfig
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.OriginPolicy
import mx.garrolix.kiosk.devices.Devices
import mx.garrolix.kiosk.hardware.HardwareReport
import mx.garrolix.kiosk.hardware.display.DisplayException
import mx.garrolix.kiosk.hardware.printer.PrintCoordinator
import mx.garrolix.kiosk.hardware.printer.PrintOutcome
import mx.garrolix.kiosk.hardware.printer.PrinterException
import mx.garrolix.kiosk.hardware.printer.TicketException
import mx.garrolix.kiosk.hardware.printer.TicketParser
import mx.garrolix.kiosk.kiosk.KioskController
import mx.garrolix.kiosk.printers.Destino
import mx.garrolix.kiosk.printers.RawPrinterException
import mx.garrolix.kiosk.printers.RawPrinters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puente `ISTCNative.postMessage`: router de métodos validado. Los métodos planeados devuelven
 * el código `NOT_IMPLEMENTED`. Solo el documento top-level con un origen autorizado puede invocarlo.
 *
 * Invariantes de seguridad:
 * - `JavaScriptReplyProxy` no se persiste de forma duradera (se invalida al navegar fuera del
 *   origen).
 * - ningún dato de dispositivo se expone sin origen autorizado.
 */
class HardwareBridge(
    private val context: Context,
    private val scope: CoroutineScope,
    private val policy: OriginPolicy,
    private val config: () -> KioskConfig,
    private val isOnline: () -> Boolean,
    private val onPrintPage: () -> Unit,
    private val devices: Devices,
    private val onOpenAdmin: () -> Unit = {},
    private val onGoHome: () -> Unit = {},
    private val onRemoteSupport: (String) -> Unit = {},
) {
    // Outcome of install: the listener is installed in both success states, and they differ only
    // in whether the SDK script was injected automatically.
    enum class Status { INSTALLED, INSTALLED_MANUAL_SDK, UNSUPPORTED_WEBVIEW }

    // Reply channel for emit, paired with eventOrigin; both are set together after a request
    // passes validation and cleared together on navigation away.
    private var eventProxy: JavaScriptReplyProxy? = null
    private var eventOrigin: String? = null
    // Number of messages counted in the current rate window, including messages that were
    // rejected.
    private var rateCount = 0

    // Start of the current one-second window in elapsedRealtime milliseconds; starting at zero
    // makes the first message open a fresh window.
    private var rateWindowStart = 0L

    fun install(webView: WebView): Status {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            AppLog.w("WebView sin WEB_MESSAGE_LISTENER: puente deshabilitado. Actualizar Android System WebView.")
            return Status.UNSUPPORTED_WEBVIEW
        }
        // The same rule list gates both the message listener and the injected script, so the SDK
        // only appears where its messages can be received.
        val rules = policy.bridgeOriginRules + "https://appassets.androidplatform.net"

        // The WebView filters by rules before this callback runs, but onMessage still applies
        // isBridgeOriginAllowed, so an origin present in rules but refused by the policy gets
        // ORIGIN_DENIED.
        WebViewCompat.addWebMessageListener(webView, BridgeProtocol.JS_OBJECT_NAME, rules) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            onMessage(message.data, sourceOrigin.toString(), isMainFrame, replyProxy)
        }

        // Without document-start injection, the page must load the SDK itself; messages are still
        // accepted either way.
        return if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            val sdk = context.assets.open(SDK_ASSET)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            WebViewCompat.addDocumentStartJavaScript(webView, sdk, rules)
            AppLog.i("Puente instalado para ${rules.size} origen(es), SDK inyectado automáticamente")
            Status.INSTALLED
        } else {
            AppLog.w("WebView sin DOCUMENT_START_SCRIPT: la web debe incluir istc-kiosk-sdk.js por su cuenta")
            Status.INSTALLED_MANUAL_SDK
        }
    }

    /** Invalidar el proxy si navegamos fuera del origen que lo posee. */
    fun onNavigationStarted(url: String?) {
        // A null URL or any URL whose origin differs from the stored one drops the proxy, so
        // events never follow the page to another origin; same-origin navigation keeps it.
        if (url == null || OriginPolicy.originOf(url) != eventOrigin) {
            eventProxy = null
            eventOrigin = null
        }
    }

    /** Emitir eventos nativos al documento principal del último origen autorizado. */
    fun emit(event: String, data: JSONObject) {
        // Events are dropped silently until a valid request has registered a proxy.
        val proxy = eventProxy ?: return
        // Failures while posting, such as a stale proxy, are swallowed so emit never throws to its
        // caller.
        runCatching { proxy.postMessage(BridgeProtocol.event(event, data)) }
    }

    // Checks run in a fixed order: frame, origin, rate, size, JSON shape, version. Errors raised
    // before a usable id is known are sent with a null id.
    @JvmName("onMessage") // same JVM name for tests that reach it as the WebView would
    internal fun onMessage(data: String?, origin: String, isMainFrame: Boolean, reply: JavaScriptReplyProxy) {
        if (!isMainFrame) {
            AppLog.w("Puente: mensaje rechazado desde iframe ($origin)")
            reply.postMessage(BridgeProtocol.error(null, BridgeError.FRAME_DENIED))
            return
        }
        if (!policy.isBridgeOriginAllowed(origin)) {
            AppLog.w("Puente: origen no autorizado $origin")
            reply.postMessage(BridgeProtocol.error(null, BridgeError.ORIGIN_DENIED))
            return
        }
        // Rate is checked before size and parsing, so malformed floods also consume the per-second
        // allowance.
        if (!allowRate()) {
            reply.postMessage(BridgeProtocol.error(null, BridgeError.RATE_LIMITED))
            return
        }
        // The limit counts UTF-16 characters: up to MAX_MESSAGE_BYTES (512 × 1024) characters.
        if (data == null || data.length > BridgeProtocol.MAX_MESSAGE_BYTES) {
            reply.postMessage(BridgeProtocol.error(null, BridgeError.INVALID_MESSAGE))
            return
        }
        val request = runCatching { JSONObject(data) }.getOrNull()
        // optString yields an empty string for a missing id, and takeIf turns both that and ids
        // longer than 64 characters into null.
        val id = request?.optString("id")?.takeIf { it.length in 1..64 }
        val method = request?.optString("method").orEmpty()
        if (request == null || id == null || method.isEmpty()) {
            reply.postMessage(BridgeProtocol.error(id, BridgeError.INVALID_MESSAGE))
            return
        }
        // A missing v defaults to -1, so requests without a version are refused with
        // UNSUPPORTED_VERSION.
        if (request.optInt("v", -1) != BridgeProtocol.VERSION) {
            reply.postMessage(BridgeProtocol.error(id, BridgeError.UNSUPPORTED_VERSION))
            return
        }
        // A missing or non-object params falls back to an empty object, so handlers read defaults
        // instead of failing on null.
        val params = request.optJSONObject("params") ?: JSONObject()

        // The proxy is registered only here, after every check has passed, so rejected senders
        // never receive native events.
        scope.launch {
            // El último origen autorizado recibe los eventos nativos.
            eventProxy = reply
            eventOrigin = origin
            // BridgeException, IllegalArgumentException, TicketException and PrinterException
            // become error replies; require failures and ticket errors arrive as INVALID_PARAMS
            // carrying their message, printer failures as HARDWARE_ERROR with the printer code.
            val response = try {
                BridgeProtocol.ok(id, dispatch(method, params, origin))
            } catch (e: BridgeException) {
                BridgeProtocol.error(id, e.code, e.message ?: e.code.defaultMessage, e.reason)
            } catch (e: IllegalArgumentException) {
                BridgeProtocol.error(id, BridgeError.INVALID_PARAMS, e.message ?: BridgeError.INVALID_PARAMS.defaultMessage)
            } catch (e: TicketException) {
                BridgeProtocol.error(id, BridgeError.INVALID_PARAMS, e.message ?: BridgeError.INVALID_PARAMS.defaultMessage)
            } catch (e: PrinterException) {
                BridgeProtocol.error(id, BridgeError.HARDWARE_ERROR, e.message ?: BridgeError.HARDWARE_ERROR.defaultMessage, e.code)
            }
            reply.postMessage(response)
        }
    }

    /** Router: cada método devuelve `result` o lanza `BridgeException`. */
    private suspend fun dispatch(method: String, params: JSONObject, origin: String): JSONObject {
        // Each branch returns or throws; a method with no matching branch falls through to the
        // planned-method lookup and then to UNKNOWN_METHOD.
        when (method) {
            // ── Sistema ──────────────────────────────────────────────────────
            "bridge.hello" -> return hello()
            "app.printPage" -> return withContext(Dispatchers.Main) {
                // Callbacks that touch the UI run on the main dispatcher, while hardware detection
                // runs on Default.
                onPrintPage()
                JSONObject().put("ok", true)
            }
            "app.getConnectivity" -> return JSONObject().put("online", isOnline())

            // ── Dispositivo ──────────────────────────────────────────────────
            "device.getInfo" -> return withContext(Dispatchers.Default) { deviceInfo() }
            "device.getCapabilities" -> return withContext(Dispatchers.Default) {
                // Detection runs again on every call, so the report reflects the hardware present
                // at that moment.
                capabilities(ServiceLocator.hardware.detect())
            }

            // ── Admin / mantenimiento ────────────────────────────────────────
            "app.openAdmin" -> return withContext(Dispatchers.Main) {
                onOpenAdmin()
                JSONObject().put("ok", true)
            }
            "app.goHome" -> return withContext(Dispatchers.Main) {
                onGoHome()
                JSONObject().put("ok", true)
            }
            "app.remoteSupport" -> {
                val liga = params.optString("liga").trim()
                require(liga.matches(Regex("https://[^\\s\"'<>]{10,1000}"))) {
                    "La liga de Zoho Assist no es válida."
                }
                withContext(Dispatchers.Main) { onRemoteSupport(liga) }
                // The reply only confirms that onRemoteSupport was called on the main thread, not
                // that a session started.
                return JSONObject().put("pinRequested", true)
            }
            "app.remoteSupportStatus" -> return withContext(Dispatchers.Default) {
                JSONObject().put("available", true)
            }

            // ── Scanner ──────────────────────────────────────────────────────
            "scanner.getStatus" -> return devices.scanner.status()
            "scanner.scanCamera" -> return devices.scanner.scanCamera(params)
            "scanner.start" -> return devices.scanner.start(params)
            "scanner.stop" -> return devices.scanner.stop()

            // ── Impresora térmica ────────────────────────────────────────────
            "printer.getStatus" -> return printerStatus()
            "printer.printTicket" -> {
                // The ticket is parsed before the coordinator is looked up, so invalid parameters
                // are reported even on devices without a supported printer.
                val ticket = TicketParser.parse(params)
                val coordinator = printing()
                val outcome = coordinator.printTicket(ticket, origin, params.toString())
                return outcomeJson(outcome)
            }
            "printer.reprint" -> {
                // The reprint setting is read from the current config and checked before jobId, so
                // a disabled device returns PERMISSION_DENIED even when jobId is missing.
                if (!config().allowReprint) throw BridgeException(BridgeError.PERMISSION_DENIED, "Las reimpresiones están desactivadas en este equipo")
                val jobId = params.optString("jobId").ifBlank { throw BridgeException(BridgeError.INVALID_PARAMS, "Falta jobId") }
                return outcomeJson(printing().reprint(jobId))
            }

            // ── Cajón de dinero ──────────────────────────────────────────────
            "cashDrawer.open" -> { printing().openDrawer(); return JSONObject().put("opened", true) }
            "cashDrawer.getStatus" -> return JSONObject().put("open", printing().printer.isDrawerOpen() ?: JSONObject.NULL)

            // ── Pantalla del cliente ─────────────────────────────────────────
            "customerDisplay.getInfo", "customerDisplay.showWelcome", "customerDisplay.showCart",
            "customerDisplay.showTotal", "customerDisplay.showQr", "customerDisplay.showPaid",
            "customerDisplay.showPromo", "customerDisplay.clear", "customerDisplay.showUrl" -> {
                // Every customerDisplay method needs a display; without one all of them fail with
                // NOT_SUPPORTED, including getInfo.
                val pantalla = devices.display ?: throw BridgeException(BridgeError.NOT_SUPPORTED, "Pantalla del cliente no disponible")
                try {
                    // The prefix is stripped before forwarding, for example customerDisplay.showQr
                    // is called as showQr.
                    return pantalla.call(method.removePrefix("customerDisplay."), params)
                } catch (e: DisplayException) {
                    throw BridgeException(BridgeError.INVALID_PARAMS, e.message ?: "Parámetros inválidos")
                }
            }

            // ── NFC ──────────────────────────────────────────────────────────
            "nfc.startReading" -> return devices.nfc.start(params)
            "nfc.stopReading" -> return devices.nfc.stop()
            "nfc.getStatus" -> return devices.nfc.status()

            // ── Impresión RAW ────────────────────────────────────────────────
            "raw.getStatus" -> return rawStatus()
            "raw.print" -> {
                // The target is validated before the data is decoded, so an unknown target is
                // reported ahead of missing data.
                val destino = rawDestino(params.optString("target"))
                // Invalid Base64 and an empty decode both end in the same "missing data" error.
                val bytes = runCatching { Base64.decode(params.optString("data"), Base64.DEFAULT) }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?: throw BridgeException(BridgeError.INVALID_PARAMS, "Faltan los datos para imprimir")
                // chunk/pauseMs opcionales: envío en trozos con pausa entre ellos.
                val chunk = params.optInt("chunk", 0)
                // The pause is clamped to 0–200 ms, so 500 becomes 200 and -5 becomes 0; chunk is
                // passed on unchanged.
                val pauseMs = params.optInt("pauseMs", 0).coerceIn(0, 200)
                try {
                    RawPrinters.enviar(destino, bytes, chunk, pauseMs)
                } catch (e: RawPrinterException) {
                    // The printer error code travels as the error details so the page can tell
                    // failures apart.
                    throw BridgeException(BridgeError.HARDWARE_ERROR, e.message ?: "No se pudo imprimir", e.code)
                }
                return JSONObject().put("sent", bytes.size)
            }
            "raw.openDrawer" -> {
                // ESC p m 25 250: pulso al conector del cajón según el parámetro `pin` (0 o 1)
                val pin = params.optInt("pin", 0) and 1
                // Masking with 1 keeps only the low bit, so pin 2 sends 0 and pin 3 sends 1.
                try {
                    RawPrinters.enviar(Destino.TICKET, byteArrayOf(0x1B, 0x70, pin.toByte(), 0x19, 0xFA.toByte()))
                } catch (e: RawPrinterException) {
                    throw BridgeException(BridgeError.HARDWARE_ERROR, e.message ?: "No abrió el cajón", e.code)
                }
                return JSONObject().put("opened", true)
            }
        }

        // Métodos planeados: avisan en qué fase estarán disponibles.
        PLANNED.entries.firstOrNull { method.startsWith(it.key) }?.let {
            throw BridgeException(BridgeError.NOT_IMPLEMENTED, "$method estará disponible en la Fase ${it.value}")
        }
        throw BridgeException(BridgeError.UNKNOWN_METHOD, "Método desconocido: $method")
    }

    // Maps the public target names to destinations; any other value, including an empty or missing
    // target, is an INVALID_PARAMS error.
    private fun rawDestino(t: String): Destino = when (t) {
        "ticket" -> Destino.TICKET
        "label" -> Destino.ETIQUETA
        else -> throw BridgeException(BridgeError.INVALID_PARAMS, "target debe ser ticket o label")
    }

    // Reports every destination under its clave key. An inactive destination has an empty type,
    // and connected is queried live only for bt transport, otherwise it mirrors whether the
    // destination is active.
    private fun rawStatus(): JSONObject {
        val r = JSONObject()
        for (destino in Destino.entries) {
            val ajuste = RawPrinters.ajuste(destino)
            val transport = ajuste.tipo
            r.put(
                destino.clave, JSONObject()
                    .put("type", if (ajuste.activa) transport else "")
                    .put("name", ajuste.descripcion())
                    .put("connected", if (transport == "bt") RawPrinters.conectada(destino) else ajuste.activa),
            )
        }
        return r
    }

    /** Coordinador de impresión (solo existe si el equipo tiene impresora soportada). */
    private fun printing(): PrintCoordinator =
        ServiceLocator.printing ?: throw BridgeException(BridgeError.NOT_SUPPORTED, "Este equipo no tiene una impresora soportada")

    // Unlike printing(), a missing coordinator does not throw here; it returns a status with code
    // NO_PRINTER so pages can probe safely.
    private suspend fun printerStatus(): JSONObject {
        val coordinator = ServiceLocator.printing
            ?: return JSONObject().put("available", false).put("ready", false)
                .put("code", "NO_PRINTER").put("message", "Este equipo no tiene una impresora soportada")
        val s = coordinator.printer.status()
        return JSONObject()
            .put("available", true)
            .put("ready", s.ready)
            .put("code", s.code)
            .put("message", s.message)
            .put("paperWidth", s.paperWidthMm ?: JSONObject.NULL)
            .put("cutter", s.hasCutter ?: JSONObject.NULL)
            .put("name", s.name ?: JSONObject.NULL)
            .put("driver", coordinator.printer.id)
    }

    // printedAt is always present, as null when unset, while the drawer fields are left out
    // entirely when null.
    private fun outcomeJson(o: PrintOutcome): JSONObject = JSONObject()
        .put("jobId", o.jobId)
        .put("status", o.status.name)
        .put("printedAt", o.printedAt ?: JSONObject.NULL)
        .apply {
            if (o.drawerOpened != null) put("drawerOpened", o.drawerOpened)
            if (o.drawerError != null) put("drawerError", o.drawerError)
        }

    // The advertised method list adds the printer and cash drawer methods only when a print
    // coordinator exists, matching the cases in which those handlers can succeed.
    private fun hello(): JSONObject = JSONObject()
        .put("apiVersion", 1)
        .put("app", JSONObject().put("name", "Sample Terminal App").put("version", BuildConfig.VERSION_NAME).put("versionCode", BuildConfig.VERSION_CODE))
        .put("provider", ServiceLocator.hardware.id)
        .put("methods", JSONArray(IMPLEMENTED + if (ServiceLocator.printing != null) PRINTER_METHODS else emptyList()))
        .put("events", JSONArray(listOf("connectivity", "scan", "nfc")))

    private fun deviceInfo(): JSONObject {
        // Hardware is detected again on each call, and deviceName comes from the current config
        // through the config lambda.
        val d = ServiceLocator.hardware.detect().info
        return JSONObject()
            .put("deviceName", config().deviceName)
            .put("manufacturer", d.manufacturer)
            .put("brand", d.brand)
            .put("model", d.model)
            .put("androidVersion", d.androidVersion)
            .put("sdkInt", d.sdkInt)
            .put("vendor", d.vendor)
            .put("kioskMode", KioskController.currentMode(context).name)
            .put("appVersion", BuildConfig.VERSION_NAME)
    }

    // Capabilities are keyed by their key, so if two share a key the later one replaces the
    // earlier in the JSON object.
    private fun capabilities(report: HardwareReport): JSONObject {
        val caps = JSONObject()
        report.capabilities.forEach {
            caps.put(
                it.key,
                JSONObject()
                    .put("state", it.state.name)
                    .put("label", it.label)
                    .put("detail", it.detail),
            )
        }
        val displays = JSONArray()
        report.displays.forEach {
            displays.put(
                JSONObject()
                    .put("id", it.id)
                    .put("width", it.widthPx)
                    .put("height", it.heightPx)
                    .put("presentation", it.isPresentation),
            )
        }
        return JSONObject()
            .put("apiVersion", 1)
            .put("provider", report.providerId)
            .put("capabilities", caps)
            .put("displays", displays)
    }

    // Fixed-window limiter: once more than 1000 ms have passed since the window start, the count
    // resets. With a limit of 30, the 31st message inside one window is refused, and refused
    // messages still increase the count.
    private fun allowRate(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - rateWindowStart > 1000) { rateWindowStart = now; rateCount = 0 }
        rateCount++
        return rateCount <= MAX_PER_SECOND
    }

    companion object {
        /**
         * Maximum number of messages accepted per window in allowRate; checks that happen after
         * the rate check do not refund the allowance.
         */
        private const val MAX_PER_SECOND = 30

        /** Métodos ya implementados. */
        private val IMPLEMENTED = listOf(
            "bridge.hello",
            "device.getInfo",
            "device.getCapabilities",
            "app.getConnectivity",
            "app.printPage",
            "app.openAdmin",
            "app.goHome",
            "app.remoteSupport",
            "app.remoteSupportStatus",
            "scanner.getStatus",
            "scanner.start",
            "scanner.stop",
            "scanner.scanCamera",
            "nfc.getStatus",
            "nfc.startReading",
            "nfc.stopReading",
            "customerDisplay.getInfo",
            "customerDisplay.showWelcome",
            "customerDisplay.showCart",
            "customerDisplay.showTotal",
            "customerDisplay.showQr",
            "customerDisplay.showPaid",
            "customerDisplay.showPromo",
            "customerDisplay.clear",
            "customerDisplay.showUrl",
            "raw.getStatus",
            "raw.print",
            "raw.openDrawer",
        )

        /** Impresora térmica: solo se exponen si este equipo tiene una soportada. */
        private val PRINTER_METHODS = listOf(
            "printer.getStatus",
            "printer.printTicket",
            "printer.reprint",
            "cashDrawer.open",
            "cashDrawer.getStatus",
        )

        /** Métodos planeados y la fase en que estarán disponibles. */
        private val PLANNED = emptyMap<String, Int>()

        /** Script del SDK del puente incluido en los assets de la app. */
        const val SDK_ASSET = "istc-kiosk-sdk.js"
    }
}
