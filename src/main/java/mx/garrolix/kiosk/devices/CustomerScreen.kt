/*
 * Shows customer content on a secondary display as a Presentation that hosts a single WebView.
 * onCreate loads the packaged PAGE through WebViewAssetLoader. show(state) converts a DisplayState
 * to JSON and hands it to the page's istcRender function, or keeps it in pending until
 * onPageFinished reports PAGE ready. showUrl swaps in another allowed page, and the next
 * show(state) returns to PAGE before drawing. The flags pageReady and pending tie these callbacks
 * together, so they must be updated in the order shown.
 */
package mx.garrolix.kiosk.devices

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.OriginPolicy
import mx.garrolix.kiosk.hardware.display.CustomerDisplayManager
import mx.garrolix.kiosk.hardware.display.DisplayState
import org.json.JSONArray
import org.json.JSONObject

/**
 * La segunda pantalla del dispositivo, mostrada como Presentation.
 *
 * Su contenido se dibuja en un WebView: por defecto la página empaquetada
 * [PAGE], que [show] actualiza con el estado del cobro; [showUrl] carga en su
 * lugar una página permitida por la política de orígenes.
 */
class CustomerScreen(
    context: Context,
    display: Display,
    private val policy: OriginPolicy,
) : Presentation(context, display), CustomerDisplayManager {

    override val id: String = "android-presentation"
    override val kind: String = "screen"

    private lateinit var web: WebView
    /**
     * True only after PAGE itself has finished loading; showUrl, onStop and any other finished
     * page clear it.
     */
    private var pageReady = false
    /**
     * Holds only the newest undrawn state: two shows before the page is ready leave just the
     * second one to render.
     */
    private var pending: String? = null

    private val assets by lazy {
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(context)
        web = view

        view.settings.apply {
            // JavaScript is needed for render to call istcRender; storage and file or content
            // access stay off.
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
        }

        view.webViewClient = object : WebViewClient() {
            // `appassets.androidplatform.net` es el dominio que usa el loader
            // de AndroidX para servir lo empaquetado en la app.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                if (request.url.host == "appassets.androidplatform.net") {
                    // Serves paths under /assets/ from the app's assets; for any other host, null
                    // lets the WebView load the request itself.
                    return assets.shouldInterceptRequest(request.url)
                }
                return null
            }

            // Solo se sigue la navegación que permite la política de orígenes;
            // el resto se bloquea.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning true makes the WebView cancel the load, so a refused URL leaves the
                // current page in place.
                return !policy.isNavigationAllowed(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Any other finished URL, such as one from showUrl, leaves pageReady false so
                // incoming states keep queuing.
                pageReady = url != null && url.startsWith(PAGE)
                if (pageReady) pending?.let { render(it) }
            }
        }

        setContentView(view)
        view.loadUrl(PAGE)
    }

    override suspend fun show(state: DisplayState) {
        val json = toJson(state).toString()
        // Shown again after onStop: onCreate does not rerun, so PAGE is loaded again to set pageReady.
        val stopped = ::web.isInitialized && !isShowing && !pageReady
        if (!isShowing) show()
        // La vista por defecto pudo haber sido reemplazada por otra página:
        // se vuelve a la empaquetada antes de dibujar el cobro.
        if (::web.isInitialized && (stopped || web.url?.startsWith(PAGE) != true)) web.loadUrl(PAGE)
        // Example: after showUrl, pageReady is false, so json goes to pending and is drawn once
        // the reloaded PAGE finishes.
        if (pageReady) render(json) else pending = json
    }

    /** Carga en la pantalla una página permitida por la política de orígenes. */
    fun showUrl(url: String) {
        if (!policy.isNavigationAllowed(url)) {
            throw IllegalArgumentException("Dirección no permitida")
        }
        if (!isShowing) show()
        // Cleared before loading so a show arriving meanwhile queues its state instead of
        // rendering into the new page.
        pageReady = false
        web.loadUrl(url)
        AppLog.i("Pantalla del cliente: página ${AppLog.redactUrl(url)}")
    }

    private fun render(json: String) {
        // Cleared first so a later onPageFinished does not draw this same state again.
        pending = null
        // JSONObject.quote produce un literal de cadena de JS ya escapado.
        web.evaluateJavascript("window.istcRender && window.istcRender(${JSONObject.quote(json)})", null)
    }

    override fun onStop() {
        super.onStop()
        // Once stopped, states wait in pending until a finished load of PAGE sets pageReady again.
        pageReady = false
    }

    /**
     * Optional fields become an empty string or JSON null, so the page always receives every key;
     * for example, a Total with no label is sent as "Total".
     */
    private fun toJson(state: DisplayState): JSONObject = when (state) {
        is DisplayState.Welcome -> JSONObject()
            .put("view", "welcome").put("business", state.business).put("message", state.message ?: "")
        is DisplayState.Cart -> JSONObject()
            .put("view", "cart").put("currency", state.currency).put("total", state.total)
            .put("subtotal", state.subtotal ?: JSONObject.NULL).put("tax", state.tax ?: JSONObject.NULL)
            .put("items", JSONArray().apply {
                state.items.forEach { put(JSONObject().put("name", it.name).put("qty", it.qty).put("amount", it.amount)) }
            })
        is DisplayState.Total -> JSONObject()
            .put("view", "total").put("total", state.total).put("currency", state.currency)
            .put("label", state.label ?: "Total")
        is DisplayState.Qr -> JSONObject()
            .put("view", "qr").put("data", state.data).put("caption", state.caption ?: "")
            .put("total", state.total ?: JSONObject.NULL)
        is DisplayState.Paid -> JSONObject()
            .put("view", "paid").put("total", state.total).put("change", state.change)
            .put("currency", state.currency).put("message", state.message ?: "")
        is DisplayState.Promo -> JSONObject()
            .put("view", "promo").put("title", state.title).put("message", state.message ?: "")
        DisplayState.Clear -> JSONObject().put("view", "clear")
    }

    companion object {
        /**
         * Also the prefix that onPageFinished and show compare against to tell the packaged page
         * from any other.
         */
        const val PAGE = "https://appassets.androidplatform.net/assets/customer/display.html"
    }
}
