/*
 * Keeps the raw (ESC/POS) printers of the kiosk: one AjusteImpresora per Destino stored in the
 * app's preferences, one open link per target that lives while its setting stays the same, a lock
 * per target, and the Bluetooth monitor started once per process by init.
 */
package mx.garrolix.kiosk.printers

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.io.Closeable
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Impresoras RAW (tickets y etiquetas) por red TCP o Bluetooth SPP. Los ajustes viven en las
 * preferencias de la app; [init] debe correr antes que cualquier otro miembro.
 */
object RawPrinters {
    private const val PREFS = "impresoras_raw"

    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    /** Un enlace por destino; se reemplaza cuando cambia el ajuste con que se abrió. */
    private val enlaces = ConcurrentHashMap<Destino, Enlace>()

    /** Un candado por destino: ordena los envíos y el monitor sobre el mismo enlace. */
    val candados: Map<Destino, Mutex> = Destino.entries.associateWith { Mutex() }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        scope.launch { monitorizarImpresoras() }
    }

    fun ajuste(d: Destino): AjusteImpresora {
        val k = d.clave
        return AjusteImpresora(
            tipo = prefs.getString("$k.tipo", "").orEmpty(),
            host = prefs.getString("$k.host", "").orEmpty(),
            puerto = prefs.getInt("$k.puerto", 9100),
            btDireccion = prefs.getString("$k.bt", "").orEmpty(),
            btNombre = prefs.getString("$k.btNombre", "").orEmpty(),
        )
    }

    /** Guarda el ajuste de [d] (lo llama la pantalla de impresoras). */
    fun guardar(d: Destino, a: AjusteImpresora) {
        val k = d.clave
        prefs.edit()
            .putString("$k.tipo", a.tipo)
            .putString("$k.host", a.host)
            .putInt("$k.puerto", a.puerto)
            .putString("$k.bt", a.btDireccion)
            .putString("$k.btNombre", a.btNombre)
            .apply()
    }

    /** El enlace de [d] para el ajuste [a]; uno abierto con otro ajuste se cierra y se sustituye. */
    fun enlace(d: Destino, a: AjusteImpresora): Enlace {
        enlaces[d]?.let { if (it.ajuste == a) return it else it.cerrar() }
        return Enlace(a, appContext).also { enlaces[d] = it }
    }

    /** Envía [bytes] al destino bajo su candado; sin ajuste activo falla con NOT_CONFIGURED. */
    suspend fun enviar(destino: Destino, bytes: ByteArray, trozo: Int = 0, pausaMs: Int = 0) {
        candados.getValue(destino).withLock {
            val a = ajuste(destino)
            if (!a.activa) {
                throw RawPrinterException("NOT_CONFIGURED", "La impresora de ${destino.nombre} no está configurada")
            }
            withContext(Dispatchers.IO) { enviarConReintento(destino, a, bytes, trozo, pausaMs) }
        }
    }

    /** Si el enlace del ajuste actual de [destino] está conectado. */
    fun conectada(destino: Destino): Boolean =
        enlaces[destino]?.takeIf { it.ajuste == ajuste(destino) }?.conectado == true

    /** BLUETOOTH_CONNECT concedido (solo se pide desde API 31). */
    fun permisoBluetooth(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
}

/**
 * Canal hacia una impresora según su [ajuste]: socket TCP a host:puerto ("red") o socket RFCOMM
 * SPP al dispositivo btDireccion ("bt"). Tras [cerrar] vuelve a conectar en el siguiente envío.
 */
class Enlace(val ajuste: AjusteImpresora, private val context: Context) {
    private var canal: Closeable? = null
    private var salida: OutputStream? = null

    val conectado: Boolean get() = when (val c = canal) {
        is Socket -> c.isConnected && !c.isClosed
        is BluetoothSocket -> c.isConnected
        else -> false
    }

    /** Conecta si no lo está. */
    suspend fun asegurar() {
        if (conectado) return
        cerrar()
        if (ajuste.tipo == "bt") {
            val s = abrirBluetooth()
            canal = s
            salida = s.outputStream
        } else {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(ajuste.host, ajuste.puerto), TIMEOUT_MS)
            } catch (e: Exception) {
                s.close()
                throw e
            }
            canal = s
            salida = s.getOutputStream()
        }
    }

    private suspend fun abrirBluetooth(): BluetoothSocket {
        if (!RawPrinters.permisoBluetooth()) {
            throw RawPrinterException("BT_PERMISSION", "Falta el permiso de Bluetooth")
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw RawPrinterException("BT_UNAVAILABLE", "Este equipo no tiene Bluetooth")
        val s = adapter.getRemoteDevice(ajuste.btDireccion).createRfcommSocketToServiceRecord(SPP)
        // connect() bloquea sin poder cancelarse: corre en su hilo y se espera con tiempo límite;
        // cerrar el socket lo desbloquea.
        val espera = CompletableDeferred<Boolean>()
        thread(name = "bt-connect") { espera.complete(runCatching { s.connect() }.isSuccess) }
        if (withTimeoutOrNull(TIMEOUT_MS.toLong()) { esperarConexion(espera) } != true) {
            runCatching { s.close() }
            throw RawPrinterException("BT_CONNECT_FAILED", "No se pudo conectar con ${ajuste.descripcion()}")
        }
        return s
    }

    /** Escribe todo [bytes]; con [trozo] > 0 en trozos de ese tamaño, con [pausaMs] entre ellos. */
    suspend fun enviar(bytes: ByteArray, trozo: Int, pausaMs: Int) {
        asegurar()
        val out = salida!!
        if (trozo <= 0) {
            out.write(bytes)
        } else {
            var i = 0
            while (i < bytes.size) {
                if (i > 0 && pausaMs > 0) delay(pausaMs.toLong())
                val n = minOf(trozo, bytes.size - i)
                out.write(bytes, i, n)
                out.flush()
                i += n
            }
        }
        out.flush()
    }

    fun cerrar() {
        runCatching { canal?.close() }
        canal = null
        salida = null
    }

    private companion object {
        const val TIMEOUT_MS = 5000
        /** Serial Port Profile. */
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
