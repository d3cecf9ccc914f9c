/*
 * scanner.scanCamera sent by the page through BrowserActivity's bridge: ScannerController opens
 * CameraScanActivity, whose stand-in camera is shown QR codes that ZXing writes into temp PNGs.
 */
package mx.garrolix.kiosk.devices

import android.Manifest
import android.os.Looper
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.bridge.HardwareBridge
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.browser.ORIGIN
import mx.garrolix.kiosk.browser.RecordingProxy
import mx.garrolix.kiosk.browser.deliver
import mx.garrolix.kiosk.browser.launchBrowser
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Each test provisions and launches a browser with camera permission granted and sends
 * scanner.scanCamera. It then runs the CameraScanActivity the controller requested and feeds that
 * activity's result back to the browser.
 */
@RunWith(RobolectricTestRunner::class)
class CameraScanActivityTest {

    /**
     * Holds the PNG frames; JUnit deletes the folder after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var browser: BrowserActivity
    /**
     * Replaced by every scan call; answer reads the bridge reply from it.
     */
    private lateinit var page: RecordingProxy
    /**
     * The request code of the launch that scan observed, needed to route the result back to the
     * browser.
     */
    private var requestCode = 0

    @Before
    fun openBrowser() {
        provision()
        browser = launchBrowser()
        // Camera permission is granted to the whole app before any scan is sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun noFrames() {
        // System properties last for the whole JVM, so the frame list is cleared after each test.
        System.clearProperty("kiosk.camera.frames")
    }

    @Test
    fun readsQrCodeFromCameraFrame() {
        val cam = scan("""{"prompt":"Escanee el pedido"}""", qr("PEDIDO-123"))
        assertEquals("Escanee el pedido", cam.get().findViewById<TextView>(R.id.prompt)!!.text.toString())
        // In single-read mode the activity finishes by itself after the first code.
        waitUntil { cam.get().isFinishing }
        val result = answer(cam).getJSONObject("result")
        assertEquals("PEDIDO-123", result.getString("code"))
        assertEquals("QR_CODE", result.getString("format"))
        assertEquals("camera", result.getString("source"))
    }

    @Test
    fun continuousReadsEachCodeOnceUntilDone() {
        val a = qr("A-1")
        // Frames A, A, B: the repeated code is counted once, so the counter reaching 2 means both
        // distinct codes were read.
        val cam = scan("""{"continuous":true}""", a, a, qr("B-2"))
        val count = cam.get().findViewById<TextView>(R.id.count)!!
        waitUntil { count.text.startsWith("2") }
        // Continuous mode only ends on cancel, and that still resolves with a result, not an
        // error.
        cam.get().findViewById<TextView>(R.id.cancel)!!.performClick()
        val result = answer(cam).getJSONObject("result")
        // The top-level code is the first one read; codes lists each distinct code in reading
        // order.
        assertEquals("A-1", result.getString("code"))
        val codes = result.getJSONArray("codes")
        assertEquals(listOf("A-1", "B-2"), (0 until codes.length()).map { codes.getJSONObject(it).getString("code") })
        assertEquals("QR_CODE", codes.getJSONObject(1).getString("format"))
    }

    @Test
    fun cancelRejectsWithCancelled() {
        // With no frames, nothing is read before cancel.
        val cam = scan("{}")
        cam.get().findViewById<TextView>(R.id.cancel)!!.performClick()
        val error = answer(cam).getJSONObject("error")
        assertEquals("CANCELLED", error.getString("code"))
        assertEquals("Lectura cancelada", error.getString("message"))
    }

    @Test
    fun secondScanWhileOneRunsIsBusy() {
        scan("{}")
        // While the first request is pending, a second one is answered at once with BUSY, so
        // deliver's wait returns.
        val busy = browser.bridge!!.deliver(request("{}")).messages.single()
        assertEquals("BUSY", busy.getJSONObject("error").getString("code"))
    }

    private fun request(params: String) = """{"v":1,"id":"c","method":"scanner.scanCamera","params":$params}"""

    /**
     * La página pide una lectura (la respuesta llega al terminar la actividad); se abre la
     * actividad que lanzó el controlador, con esos cuadros en la cámara.
     */
    private fun scan(params: String, vararg frames: String): ActivityController<CameraScanActivity> {
        // The frame paths are joined with the platform path separator into the property that the
        // scan activity's camera reads.
        System.setProperty("kiosk.camera.frames", frames.joinToString(File.pathSeparator))
        page = RecordingProxy()
        // Sent directly rather than through deliver, because the reply only arrives after the
        // camera activity returns and deliver would block waiting for it.
        HardwareBridge::class.java.getDeclaredMethod(
            "onMessage", String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
            JavaScriptReplyProxy::class.java,
        ).apply { isAccessible = true }.invoke(browser.bridge, request(params), ORIGIN, true, page)
        // Idling lets the controller start the activity for result.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(browser).nextStartedActivityForResult
        requestCode = started.requestCode
        // The camera activity is built from the exact intent the browser started.
        return Robolectric.buildActivity(CameraScanActivity::class.java, started.intent).setup()
    }

    /** Devuelve el resultado de la actividad al navegador y da la respuesta del puente. */
    private fun answer(cam: ActivityController<CameraScanActivity>): JSONObject {
        assertEquals(true, cam.get().isFinishing)
        // Dispatching through the browser's result registry with the saved request code reaches
        // the browser's registered result callback.
        browser.activityResultRegistry.dispatchResult(requestCode, shadowOf(cam.get()).resultCode, shadowOf(cam.get()).resultIntent)
        waitUntil { page.messages.isNotEmpty() }
        return page.messages.single()
    }

    private fun qr(text: String): String {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        // Set bits become black and clear bits white, giving a 240×240 RGB image that ZXing can
        // read back.
        for (y in 0 until m.height) for (x in 0 until m.width) image.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        // The file is named after the text, so a repeated text reuses the same path.
        return File(tmp.root, "$text.png").also { ImageIO.write(image, "png", it) }.path
    }
}
