/*
 * Keeps the app's own log in a file under the app's private storage, next to logcat, so the
 * diagnostics report can show the last lines after a crash or a restart. Every entry is appended at
 * once on the caller's thread: the crash handler writes just before the process dies. The file is
 * kept under MAX_BYTES by dropping its older half.
 */
package mx.garrolix.kiosk.core.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registro persistente de la app (archivo `app.log` en el almacenamiento privado).
 * Antes de [init] solo escribe en logcat.
 */
object AppLog {
    private const val TAG = "ISTCKiosk"
    private const val FILE_NAME = "app.log"
    private const val MAX_BYTES = 256 * 1024L

    @Volatile private var file: File? = null
    private val lock = Any()

    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, FILE_NAME)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
        append("I", msg, null)
    }

    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
        append("W", msg, t)
    }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
        append("E", msg, t)
    }

    /** Borra el registro. */
    fun clear() {
        synchronized(lock) { file?.delete() }
    }

    /** Las últimas [lines] líneas del registro; "" si no hay registro. */
    fun tail(lines: Int): String = synchronized(lock) {
        val f = file?.takeIf { it.exists() } ?: return ""
        f.readLines(Charsets.UTF_8).takeLast(lines).joinToString("\n")
    }

    /**
     * La dirección sin credenciales, consulta ni fragmento (pueden llevar tokens):
     * `https://u:p@pos.example.mx/venta?token=x` → `https://pos.example.mx/venta?…`.
     */
    fun redactUrl(url: String): String {
        val cut = url.indexOfAny(charArrayOf('?', '#'))
        val base = if (cut < 0) url else url.substring(0, cut)
        val sep = base.indexOf("://")
        val start = if (sep < 0) 0 else sep + 3
        val end = base.indexOf('/', start).let { if (it < 0) base.length else it }
        val at = base.lastIndexOf('@', end - 1)
        val clean = if (at >= start) base.substring(0, start) + base.substring(at + 1) else base
        return if (cut < 0) clean else "$clean?…"
    }

    private fun append(level: String, msg: String, t: Throwable?) {
        val f = file ?: return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val entry = buildString {
            append(time).append(' ').append(level).append(' ').append(msg).append('\n')
            if (t != null) append(t.stackTraceToString().trimEnd()).append('\n')
        }
        // A failing disk must never break the caller; logcat already has the entry.
        runCatching {
            synchronized(lock) {
                f.appendText(entry, Charsets.UTF_8)
                if (f.length() > MAX_BYTES) {
                    val text = f.readText(Charsets.UTF_8)
                    val keep = text.substring(text.length / 2)
                    f.writeText(keep.substringAfter('\n'), Charsets.UTF_8)
                }
            }
        }
    }
}
