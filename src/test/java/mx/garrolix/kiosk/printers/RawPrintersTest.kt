/*
 * Tests the raw.* printer methods by sending messages through a HardwareBridge built on a plain
 * ComponentActivity. A loopback ServerSocket plays the network printer, and Robolectric's
 * Bluetooth shadows play the label printer. llamar posts a versioned JSON request, from ORIGEN, to
 * the bridge's onMessage. It then runs the main looper and polls the reply queue until a reply
 * arrives or ten seconds pass. recibir accepts one printer connection on another thread and keeps
 * each read separately, so tests can see how the bytes were split into writes.
 */
package mx.garrolix.kiosk.printers

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.os.Looper
import android.util.Base64
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.webkit.JavaScriptReplyProxy
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import mx.garrolix.kiosk.bridge.HardwareBridge
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.security.OriginPolicy
import mx.garrolix.kiosk.devices.Devices
import mx.garrolix.kiosk.devices.NfcController
import mx.garrolix.kiosk.devices.ScannerController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket

/** Impresoras RAW a través del puente (raw.*), con una impresora de red en 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RawPrintersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val impresora = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))

    /** El puente tal como lo monta la actividad del navegador, sobre una actividad de prueba. */
    private val puente: HardwareBridge by lazy {
        // Only created, not started; the bridge uses it for context and lifecycleScope.
        val act = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        // Scanner and NFC callbacks do nothing, and the last lambda throws if invoked; printer
        // calls are not expected to reach it.
        val devices = Devices(ScannerController(act) {}, NfcController(act) {}) { error("sin pantalla") }
        // ORIGEN is listed as a bridge origin, so llamar's messages pass the origin check.
        HardwareBridge(
            act, act.lifecycleScope, OriginPolicy(listOf("pos.example.mx"), listOf(ORIGEN)),
            { KioskConfig() }, { true }, {}, devices,
        )
    }

    @After fun cerrar() = impresora.close()

    /** Respuestas del puente, como las recibiría la página. */
    private class Proxy : JavaScriptReplyProxy() {
        // Unbounded and thread-safe, because replies may be posted from a thread other than the
        // polling one.
        val recibidos = LinkedBlockingQueue<String>()
        override fun postMessage(message: String) { recibidos += message }
        override fun postMessage(arrayBuffer: ByteArray) {}
    }

    /** Entrega un mensaje al manejador del puente como lo haría el WebView y espera la respuesta. */
    private fun llamar(method: String, params: JSONObject = JSONObject()): JSONObject {
        val proxy = Proxy()
        puente.onMessage(
            JSONObject().put("v", 1).put("id", "1").put("method", method).put("params", params).toString(),
            ORIGEN, true, proxy,
        )
        // Idling the main looper runs any work the bridge posted there; polling for 10 ms then
        // gives background work time to answer.
        val limite = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            proxy.recibidos.poll(10, TimeUnit.MILLISECONDS)?.let { return JSONObject(it) }
        }
        // Reached only if no reply arrived within ten seconds.
        error("el puente no respondió a $method")
    }

    /**
     * NO_WRAP keeps the base64 on one line; extra carries options such as chunk and pauseMs next
     * to target and data.
     */
    private fun imprimir(target: String, datos: ByteArray, extra: JSONObject = JSONObject()) =
        llamar("raw.print", extra.put("target", target).put("data", Base64.encodeToString(datos, Base64.NO_WRAP)))

    private fun ticketEnRed() =
        RawPrinters.guardar(Destino.TICKET, AjusteImpresora(tipo = "red", host = "127.0.0.1", puerto = impresora.localPort))

    /** La impresora acepta una conexión y devuelve las lecturas hasta juntar [total] bytes. */
    private fun recibir(total: Int, alFinal: (Socket) -> Unit = { it.close() }) = CompletableFuture.supplyAsync {
        // Only one connection is accepted per call; the five-second read timeout makes a stalled
        // sender fail the future instead of hanging.
        val s = impresora.accept().apply { soTimeout = 5000 }
        val lecturas = mutableListOf<String>()
        val buf = ByteArray(256)
        var n = 0
        // Stops at total bytes or end of stream. ISO-8859-1 maps each byte to one char, so
        // non-ASCII bytes compare exactly.
        while (n < total) {
            val r = s.getInputStream().read(buf)
            if (r < 0) break
            lecturas += String(buf, 0, r, Charsets.ISO_8859_1)
            n += r
        }
        // Default closes normally; tests pass a close that resets the connection.
        alFinal(s)
        lecturas
    }

    @Test fun printSendsDecodedBytesInPiecesWhenChunkIsGiven() {
        ticketEnRed()
        val llegada = recibir(10)
        // With chunk 4, the ten bytes go as 4+4+2: "HOLA", " MUN", "DO". The 150 ms pause keeps
        // each write in its own read, and sent still reports all 10.
        val r = imprimir("ticket", "HOLA MUNDO".toByteArray(), JSONObject().put("chunk", 4).put("pauseMs", 150))
        assertEquals(10, r.getJSONObject("result").getInt("sent"))
        assertEquals(listOf("HOLA", " MUN", "DO"), llegada.get(5, TimeUnit.SECONDS))
    }

    @Test fun failedFirstSendIsRetriedOnceOnANewConnection() {
        ticketEnRed()
        // La primera conexión se corta con RST tras el primer trabajo: el siguiente envío falla.
        val primera = recibir(1) { it.setSoLinger(true, 0); it.close() }
        assertTrue(imprimir("ticket", "A".toByteArray()).getBoolean("ok"))
        assertEquals(listOf("A"), primera.get(5, TimeUnit.SECONDS))
        // Lets the reset reach the client before the next job.
        Thread.sleep(200)
        val segunda = recibir(1)
        assertTrue(imprimir("ticket", "B".toByteArray()).getBoolean("ok"))
        assertEquals(listOf("B"), segunda.get(5, TimeUnit.SECONDS))
    }

    @Test fun cancelDuringTheRetryStaysACancellation() {
        ticketEnRed()
        val primera = recibir(1) { it.setSoLinger(true, 0); it.close() }
        assertTrue(imprimir("ticket", "A".toByteArray()).getBoolean("ok"))
        primera.get(5, TimeUnit.SECONDS)
        Thread.sleep(200)
        // El reintento manda el primer trozo y se cancela en la pausa que le sigue.
        val segunda = recibir(1)
        // Chunk 1 and a 60-second pause: after "B" is sent, the send sits in the pause, so the
        // cancel below lands in it.
        val envio = CoroutineScope(Dispatchers.IO).async { RawPrinters.enviar(Destino.TICKET, "BC".toByteArray(), 1, 60_000) }
        assertEquals(listOf("B"), segunda.get(5, TimeUnit.SECONDS))
        envio.cancel()
        val e = runBlocking { runCatching { envio.await() }.exceptionOrNull() }
        // The cancelled retry must come out as CancellationException, not be wrapped as a print
        // failure.
        assertTrue("$e", e is CancellationException)
    }

    @Test fun printerThatNeverAnswersFailsWithPrintFailed() {
        ticketEnRed()
        // Nothing listens on the port any more, so the connection attempt fails.
        impresora.close()
        val e = imprimir("ticket", "A".toByteArray()).getJSONObject("error")
        assertEquals("HARDWARE_ERROR", e.getString("code"))
        assertEquals("PRINT_FAILED", e.getString("reason"))
    }

    @Test fun openDrawerSendsEscP() {
        ticketEnRed()
        // The five drawer-command bytes are expected in a single read.
        val llegada = recibir(5)
        assertTrue(llamar("raw.openDrawer", JSONObject().put("pin", 1)).getJSONObject("result").getBoolean("opened"))
        assertEquals(listOf("\u001Bp\u0001\u0019\u00FA"), llegada.get(5, TimeUnit.SECONDS))
    }

    @Test fun unconfiguredDestinationIsRefused() {
        // Label was never saved in this test, so the call fails before any connection.
        val e = imprimir("label", "A".toByteArray()).getJSONObject("error")
        assertEquals("HARDWARE_ERROR", e.getString("code"))
        assertEquals("NOT_CONFIGURED", e.getString("reason"))
    }

    @Test fun bluetoothLabelPrinterGetsTheBytesAndStatusReportsBothDestinations() {
        // Without BLUETOOTH_CONNECT the Bluetooth destination could not be used.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ticketEnRed()
        RawPrinters.guardar(Destino.ETIQUETA, AjusteImpresora(tipo = "bt", btDireccion = BT, btNombre = "Zebra"))
        assertTrue(imprimir("label", "^XA^XZ".toByteArray()).getBoolean("ok"))

        // A second socket to the same address reads the bytes the label job wrote to the shadow's
        // output sink.
        val socket: BluetoothSocket = app.getSystemService(BluetoothManager::class.java)!!.adapter
            .getRemoteDevice(BT).createRfcommSocketToServiceRecord(UUID.randomUUID())
        val leido = ByteArray(6)
        DataInputStream(Shadow.extract<ShadowBluetoothSocket>(socket).outputStreamSink).readFully(leido)
        assertArrayEquals("^XA^XZ".toByteArray(), leido)

        // Both destinations report type, a display name ("Red host:port" or "Bluetooth <name>")
        // and connected.
        val s = llamar("raw.getStatus").getJSONObject("result")
        val ticket = s.getJSONObject("ticket")
        val label = s.getJSONObject("label")
        assertEquals(listOf("red", "Red 127.0.0.1:${impresora.localPort}", true),
            listOf(ticket.getString("type"), ticket.getString("name"), ticket.getBoolean("connected")))
        assertEquals(listOf("bt", "Bluetooth Zebra", true),
            listOf(label.getString("type"), label.getString("name"), label.getBoolean("connected")))
    }

    @Test fun printersScreenSavesWhatAjusteReturns() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // Named and bonded so the screen's device spinner lists it at position 0.
        val equipo = adapter.getRemoteDevice(EQUIPO)
        shadowOf(equipo).setName("Zebra")
        shadowOf(adapter).setBondedDevices(setOf(equipo))

        val act = Robolectric.buildActivity(PrintersActivity::class.java).setup().get()
        val raiz = act.window.decorView
        // Views are found by tags such as "ticket.red" and "label.equipo".
        raiz.findViewWithTag<RadioButton>("ticket.red").performClick()
        raiz.findViewWithTag<EditText>("ticket.host").setText("192.168.1.50")
        raiz.findViewWithTag<EditText>("ticket.puerto").setText("9101")
        raiz.findViewWithTag<RadioButton>("label.bt").performClick()
        raiz.findViewWithTag<Spinner>("label.equipo").setSelection(0)
        raiz.findViewWithTag<android.view.View>("guardar").performClick()

        // The port is parsed from the field text, 9101, into the saved setting.
        assertEquals(AjusteImpresora("red", "192.168.1.50", 9101), RawPrinters.ajuste(Destino.TICKET))
        assertEquals(AjusteImpresora(tipo = "bt", btDireccion = EQUIPO, btNombre = "Zebra"), RawPrinters.ajuste(Destino.ETIQUETA))
        // Saving closes the screen.
        assertTrue(act.isFinishing)
    }

    private companion object {
        const val ORIGEN = "https://pos.example.mx"
        /**
         * Fixed address of the label printer, used both to save the setting and to open the
         * checking socket.
         */
        const val BT = "00:11:22:33:44:55"
        /** Otro equipo: el monitor de impresoras sigue entre pruebas y no debe reusar este enlace. */
        const val EQUIPO = "66:77:88:99:AA:BB"
    }
}
