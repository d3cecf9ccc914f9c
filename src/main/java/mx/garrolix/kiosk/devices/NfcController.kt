/*
 * Reads NFC tags in Android reader mode and passes each read to the frontend as a JSON event
 * through `emit` on the main thread. `start` and `stop` set the requested state in `reading`,
 * while `onResume` and `onPause` track whether the activity is in the foreground in `resumed`.
 * Reader mode is enabled only when both are true. Each discovered tag goes through a duplicate
 * filter keyed on its UID, and its NDEF records are then turned into JSON objects of type text,
 * uri, mime or other.
 */
package mx.garrolix.kiosk.devices

import android.app.Activity
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.SystemClock
import mx.garrolix.kiosk.bridge.BridgeError
import mx.garrolix.kiosk.bridge.BridgeException
import mx.garrolix.kiosk.core.log.AppLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lector de tags NFC en reader mode. Toda la gestión del adapter vive en Kotlin;
 * el frontend solo arranca/para y recibe el evento. Se re-arma en onResume/onPause
 * porque reader mode queda atado al lifecycle de la actividad.
 */
class NfcController(
    private val activity: Activity,
    /** Empuja un evento al frontend (se llama en el hilo principal). */
    private val emit: (JSONObject) -> Unit
) {
    companion object {
        /**
         * At most this many NDEF records are reported per tag.
         */
        private const val MAX_RECORDS = 10
        /**
         * Text and URI values are cut to this many characters.
         */
        private const val MAX_TEXT = 1000
    }

    /**
     * If getting the adapter fails, the device counts as having no NFC, so `start` throws
     * NOT_SUPPORTED.
     */
    private val adapter: NfcAdapter? =
        try {
            NfcAdapter.getDefaultAdapter(activity)
        } catch (_: Throwable) {
            null
        }

    var reading: Boolean = false
        private set
    private var resumed: Boolean = false
    /**
     * Window in ms for ignoring repeat reads of the same UID; `start` replaces it with the
     * caller's value.
     */
    private var dedupMs: Long = 1500L
    private var lastUid: String = ""
    private var lastAt: Long = 0L

    fun status(): JSONObject =
        JSONObject()
            .put("available", adapter != null)
            .put("enabled", adapter?.isEnabled == true)
            .put("reading", reading)

    fun start(opts: JSONObject): JSONObject {
        val a = adapter ?: throw BridgeException(BridgeError.NOT_SUPPORTED, "Este equipo no tiene NFC")
        if (!a.isEnabled) {
            throw BridgeException(
                BridgeError.HARDWARE_ERROR,
                "El NFC está apagado en los Ajustes de Android",
                "NFC_DISABLED"
            )
        }
        // Out-of-range values are clamped, so 20000 becomes 10000. With 0, no read is suppressed,
        // because `now - lastAt` is never below 0.
        dedupMs = opts.optLong("dedupMs", 1500L).coerceIn(0L, 10_000L)
        reading = true
        // While the activity is paused, only the flag is set, and `onResume` enables reader mode
        // later.
        if (resumed) enable(a)
        AppLog.i("NFC: lectura activada")
        return status()
    }

    fun stop(): JSONObject {
        reading = false
        // Disabling runs even if reading was never started.
        disable()
        return status()
    }

    /** Activity.onResume: rearma el reader mode si estaba pedido. */
    fun onResume() {
        resumed = true
        if (reading) adapter?.let { enable(it) }
    }

    /** Activity.onPause: desactiva el reader mode. */
    fun onPause() {
        resumed = false
        disable()
    }

    private fun enable(a: NfcAdapter) {
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
        try {
            a.enableReaderMode(
                activity,
                { tag -> onTag(tag) },
                flags,
                Bundle().apply {
                    // intervalo de presence check en ms
                    putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
                }
            )
        } catch (e: Throwable) {
            AppLog.e("NFC: no se pudo activar el modo lector", e)
        }
    }

    private fun disable() {
        try {
            adapter?.disableReaderMode(activity)
        } catch (_: Throwable) {
        }
    }

    private fun onTag(tag: Tag) {
        // The UID is uppercase hex, so bytes 0x04, 0xA1 give "04A1". A tag with no id gives "", so
        // all such tags share one dedup key.
        val uid = tag.id?.joinToString("") { "%02X".format(it) } ?: ""
        // dedup: ignora el mismo tag leído de nuevo dentro de dedupMs
        val now = SystemClock.elapsedRealtime()
        // The same UID read again within `dedupMs` of its last accepted read is dropped, and
        // `lastAt` is not refreshed.
        if (uid == lastUid && now - lastAt < dedupMs) return
        lastUid = uid
        lastAt = now

        val data = JSONObject()
            .put("uid", uid)
            .put("techs", JSONArray(tag.techList.map { it.substringAfterLast('.') }))
            .put("at", System.currentTimeMillis())
        val ndef = readNdef(tag)
        if (ndef != null) data.put("ndef", ndef)

        // Only the first four hex characters of the UID are logged.
        AppLog.i("NFC: etiqueta leída (${uid.take(4)}…)")
        activity.runOnUiThread { emit(data) } // reader-mode callback corre en thread de binder
    }

    /** NDEF del cache; si no hay cache, lo lee del tag. */
    private fun readNdef(tag: Tag): JSONArray? {
        // A null result here means the tag has no NDEF, which is not an error.
        val h = Ndef.get(tag) ?: return null // null: tag sin NDEF, no es error
        return try {
            h.connect()
            // The message cached at discovery is tried first, then a live read. An empty array
            // means NDEF with no message, while null means no NDEF or a read error.
            val msg = h.cachedNdefMessage ?: h.ndefMessage ?: return JSONArray()
            JSONArray().apply {
                msg.records.take(MAX_RECORDS).forEach { put(record(it)) }
            }
        } catch (e: Exception) {
            AppLog.w("NFC: no se pudo leer NDEF", e)
            null
        } finally {
            try {
                h.close()
            } catch (_: Throwable) {
            }
        }
    }

    private fun record(r: NdefRecord): JSONObject {
        val o = JSONObject()
        when {
            // TNF_WELL_KNOWN 'T' (Text)
            r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_TEXT) -> {
                val p = r.payload
                if (p.isNotEmpty()) {
                    // Status byte: bit 7 selects UTF-16 and the low six bits give the
                    // language-code length. For example, 0x02 followed by "en" puts the text at
                    // offset 3.
                    val utf16 = (p[0].toInt() and 0x80) != 0
                    val langLen = p[0].toInt() and 0x3F
                    val text = String(
                        p,
                        1 + langLen,
                        p.size - 1 - langLen,
                        if (utf16) Charsets.UTF_16 else Charsets.UTF_8
                    )
                    o.put("type", "text")
                        .put("text", text.take(MAX_TEXT))
                        .put("lang", String(p, 1, langLen, Charsets.US_ASCII))
                }
            }
            // URI records and any other record Android can map to a URI land here.
            r.toUri() != null -> o.put("type", "uri").put("uri", r.toUri().toString().take(MAX_TEXT))
            // For MIME records, the media type is held in the record's type bytes; only the
            // payload size is reported.
            r.tnf == NdefRecord.TNF_MIME_MEDIA ->
                o.put("type", "mime")
                    .put("mime", String(r.type, Charsets.US_ASCII))
                    .put("size", r.payload.size)
            else -> o.put("type", "other").put("tnf", r.tnf).put("size", r.payload.size)
        }
        return o
    }
}
