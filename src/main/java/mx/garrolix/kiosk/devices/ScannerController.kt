package mx.garrolix.kiosk.devices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import mx.garrolix.kiosk.bridge.BridgeError
import mx.garrolix.kiosk.bridge.BridgeException
import mx.garrolix.kiosk.core.log.AppLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Escáner de códigos de barras, por tres caminos:
 *
 *  • SUNMI integrado: el escáner emite un broadcast con el código.
 *  • Teclado (lectores que se comportan como teclado): el lector teclea el código y
 *    manda Enter (o Tab); se juntan caracteres hasta la terminación. Los eventos de
 *    tecla llegan por [onKeyEvent].
 *  • Cámara: abre [CameraScanActivity] y devuelve el código leído.
 *
 * Las lecturas de SUNMI y teclado se entregan por [emit] en el hilo de UI, suprimiendo
 * el mismo código repetido dentro de `dedupMs`.
 */
class ScannerController(
    private val activity: ComponentActivity,
    private val emit: (JSONObject) -> Unit,
) {

    private var sources: Set<String> = emptySet()
    private var dedupMs = 1500L
    private var beep = true

    // última lectura entregada (para suprimir rebotes)
    private var lastCode = ""
    private var lastAt = 0L

    // buffer del lector de teclado
    private val keyBuffer = StringBuilder()
    private var lastKeyAt = 0L

    private var tone: ToneGenerator? = null
    var active = false
        private set

    // launcher y deferred para la lectura con cámara (una a la vez)
    private var pendingCamera: CompletableDeferred<ActivityResult>? = null
    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        pendingCamera?.complete(result)
        pendingCamera = null
    }

    // ---------------- estado / activación ----------------

    fun status(): JSONObject = JSONObject()
        .put("active", active)
        .put("sources", JSONArray(sources.toList()))
        .put("camera", activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))

    fun start(opts: JSONObject): JSONObject {
        val a = opts.optJSONArray("sources")
        val requested = if (a != null) (0 until a.length()).map { a.optString(it) } else listOf("sunmi")
        val valid = requested.filter { it in SOURCES }.toSet()
        if (valid.isEmpty()) {
            throw BridgeException(BridgeError.INVALID_PARAMS, "sources: use 'sunmi' y/o 'keyboard'")
        }
        dedupMs = opts.optLong("dedupMs", 1500L).coerceIn(0, 10_000)
        beep = opts.optBoolean("beep", true)
        sources = valid
        if ("sunmi" in sources && !receiverRegistered) {
            ContextCompat.registerReceiver(activity, receiver, IntentFilter(SUNMI_ACTION), ContextCompat.RECEIVER_EXPORTED)
            receiverRegistered = true
        }
        if ("sunmi" !in sources) unregister()
        active = true
        keyBuffer.clear()
        AppLog.i("Escáner activo: ${sources.joinToString()}")
        return status()
    }

    fun stop(): JSONObject {
        active = false
        sources = emptySet()
        unregister()
        keyBuffer.clear()
        return status()
    }

    fun release() {
        stop()
        tone?.release()
        tone = null
    }

    private var receiverRegistered = false
    private fun unregister() {
        if (receiverRegistered) {
            runCatching { activity.unregisterReceiver(receiver) }
            receiverRegistered = false
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getStringExtra("data")
            if (code.isNullOrEmpty()) {
                // broadcast sin código: dejar una pista en el log en vez de perder la
                // lectura en silencio.
                AppLog.w("Escáner SUNMI: broadcast sin 'data' (extras: ${intent.extras?.keySet()})")
                return
            }
            deliver(code.trim(), "sunmi")
        }
    }

    // ---------------- lector de teclado ----------------

    /**
     * Recibe los eventos de tecla del hardware. Devuelve true si se los tragó el
     * escáner.
     */
    fun onKeyEvent(e: KeyEvent): Boolean {
        if (!active || "keyboard" !in sources) return false

        val isTerminator = e.keyCode == KeyEvent.KEYCODE_ENTER ||
            e.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            e.keyCode == KeyEvent.KEYCODE_TAB
        val ch = e.unicodeChar
        val printable = ch != 0 && !Character.isISOControl(ch)
        if (!isTerminator && !printable) return false // teclas no relacionadas: no se consumen

        // se tragan tanto DOWN como UP, pero solo DOWN se procesa
        if (e.action != KeyEvent.ACTION_DOWN) return true

        val now = SystemClock.elapsedRealtime()
        if (isTerminator) {
            val code = keyBuffer.toString().trim()
            keyBuffer.clear()
            if (code.length >= MIN_KEYBOARD_LENGTH) deliver(code, "keyboard")
            return true
        }
        // un lector real teclea rápido: si pasó mucho, empezar buffer nuevo
        if (now - lastKeyAt > KEY_RESET_MS) keyBuffer.clear()
        lastKeyAt = now
        if (keyBuffer.length < MAX_CODE_LENGTH) keyBuffer.append(ch.toChar())
        return true
    }

    // ---------------- lectura con cámara ----------------

    suspend fun scanCamera(opts: JSONObject): JSONObject {
        if (pendingCamera != null) {
            throw BridgeException(BridgeError.BUSY, "Ya hay una lectura con cámara en curso")
        }
        val formats = opts.optJSONArray("formats")?.let { a ->
            (0 until a.length()).map { a.optString(it).uppercase() }
                .filter { it in CameraScanActivity.FORMATS }
                .takeIf { it.isNotEmpty() }
        }
        val intent = Intent(activity, CameraScanActivity::class.java).apply {
            putExtra("prompt", opts.optString("prompt", "Apunte la cámara al código"))
            putExtra("beep", opts.optBoolean("beep", true))
            putExtra("continuous", opts.optBoolean("continuous", false))
            putExtra("timeout", opts.optLong("timeoutMs", 60_000L).coerceIn(5_000, 120_000))
            if (formats != null) putExtra("formats", formats.toTypedArray())
        }
        val deferred = CompletableDeferred<ActivityResult>()
        pendingCamera = deferred
        cameraLauncher.launch(intent)
        val data = deferred.await()
        val code = data.data?.getStringExtra("code")
        if (code != null) {
            val format = data.data?.getStringExtra("format")
            val result = JSONObject().put("code", code).put("format", format ?: JSONObject.NULL).put("source", "camera")
            // lectura continua: todos los códigos leídos durante la sesión.
            data.data?.getStringArrayListExtra("codes")?.let { all ->
                val allFormats = data.data?.getStringArrayListExtra("formats_read") ?: emptyList<String>()
                result.put("codes", JSONArray().apply {
                    all.forEachIndexed { i, c ->
                        put(JSONObject().put("code", c).put("format", allFormats.getOrNull(i) ?: JSONObject.NULL))
                    }
                })
                AppLog.i("Lectura continua con cámara: ${all.size} código(s)")
            } ?: run {
                AppLog.i("Lectura con cámara ($format)")
            }
            return result
        }
        throw BridgeException(BridgeError.CANCELLED, data.data?.getStringExtra("error") ?: "Lectura con cámara cancelada")
    }

    private fun deliver(code: String, source: String) {
        val now = SystemClock.elapsedRealtime()
        if (code == lastCode && now - lastAt < dedupMs) return // rebote
        lastCode = code
        lastAt = now
        if (!active) return // lectura fuera de modo escucha: ignorar
        AppLog.i("Escáner: lectura por $source (${code.length} caracteres, empieza «${code.take(4)}»)")
        if (beep) runCatching {
            (tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { tone = it })
                .startTone(ToneGenerator.TONE_PROP_BEEP, 120)
        }
        activity.runOnUiThread {
            emit(JSONObject().put("code", code).put("source", source).put("format", JSONObject.NULL).put("at", System.currentTimeMillis()))
        }
    }

    companion object {
        const val SUNMI_ACTION = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
        // longitud máxima del buffer del lector de teclado
        private const val MAX_CODE_LENGTH = 512
        private const val MIN_KEYBOARD_LENGTH = 3
        private const val KEY_RESET_MS = 1000L
        private val SOURCES = setOf("sunmi", "keyboard")
    }
}
