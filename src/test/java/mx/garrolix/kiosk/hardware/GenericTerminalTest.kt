package mx.garrolix.kiosk.hardware

import android.os.Looper
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebView
import mx.garrolix.kiosk.devices.CustomerScreen
import mx.garrolix.kiosk.browser.launchBrowser
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** Terminal Android común: sin impresora integrada; la pantalla del cliente, si la hay, es un Presentation. */
@RunWith(RobolectricTestRunner::class)
class GenericTerminalTest {

    @Before fun generic() = restartServices()

    @Test fun plainTerminalHasNoPrinterNorCustomerDisplay() {
        provision()
        val a = launchBrowser()
        val caps = a.call("device.getCapabilities").result
        assertEquals("generic-android", caps.getString("provider"))
        assertEquals("UNKNOWN", caps.getJSONObject("capabilities").getJSONObject("printer").getString("state"))
        assertEquals("UNAVAILABLE", caps.getJSONObject("capabilities").getJSONObject("customerDisplay").getString("state"))
        assertEquals("NO_PRINTER", a.call("printer.getStatus").result.getString("code"))
        // Un ticket mal formado se informa aunque no haya impresora.
        assertEquals("INVALID_PARAMS", a.call("printer.printTicket", JSONObject()).error.getString("code"))
        assertEquals("NOT_SUPPORTED", a.call("cashDrawer.open").error.getString("code"))
        assertEquals("NOT_SUPPORTED", a.call("customerDisplay.showTotal", JSONObject().put("total", 5)).error.getString("code"))
    }

    @Test fun presentationDisplayDrawsTheStateOnThePackagedPage() {
        ShadowDisplayManager.addDisplay("w800dp-h480dp", 2) // Display.TYPE_EXTERNAL: presentación
        provision()
        val a = launchBrowser()
        val cart = JSONObject("""{"items":[{"name":"Pan","qty":2,"amount":50}],"total":50}""")
        assertEquals("screen", a.call("customerDisplay.showCart", cart).result.getString("type"))
        val screen = ShadowDialog.getLatestDialog() as CustomerScreen
        assertTrue(screen.isShowing && screen.display.displayId != Display.DEFAULT_DISPLAY)
        val web = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(CustomerScreen.PAGE, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // La página sale de los assets de la app por el dominio del WebViewAssetLoader.
        val page = client.shouldInterceptRequest(web, request(CustomerScreen.PAGE))!!.data.bufferedReader().readText()
        assertTrue("window.istcRender = function" in page)
        // El estado espera a que la página termine de cargar.
        client.onPageFinished(web, CustomerScreen.PAGE)
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.istcRender && window.istcRender(") && "\\\"view\\\":\\\"cart\\\"" in js && "Pan" in js)
        // Cerrada y mostrada otra vez con la página aún cargada: vuelve a cargarla y dibuja el estado nuevo.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        screen.dismiss()
        a.call("customerDisplay.showTotal", JSONObject().put("total", 5))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isShowing && "\\\"view\\\":\\\"total\\\"" in shadowOf(web).lastEvaluatedJavascript)
    }
}
