/*
 * Validates a print-job JSON object and builds a Ticket from it, rejecting anything outside fixed
 * limits with a TicketException. parse checks the job id, line count and copies, then hands each
 * line object to parseLine, which dispatches on its type field. parseLine relies on the text,
 * align and size helpers for shared field rules, and tables go through table and cells. An error
 * raised inside a line is re-thrown with that line's index so the caller can tell which entry
 * failed.
 */
package mx.garrolix.kiosk.hardware.printer

import org.json.JSONArray
import org.json.JSONObject

/** Convierte el JSON del contrato de impresión en un [Ticket], validando límites estrictos. */
object TicketParser {

    const val MAX_LINES = 300
    const val MAX_TEXT = 500
    /**
     * The limit applies to the raw src string, including any data-URI prefix, not to the decoded
     * image bytes.
     */
    const val MAX_IMAGE_BASE64 = 400_000

    /**
     * A missing jobId comes back from optString as an empty string, which this pattern rejects
     * because it needs at least one character.
     */
    private val JOB_ID = Regex("^[A-Za-z0-9_.:\\-]{1,64}$")
    val SYMBOLOGIES = setOf("CODE128", "EAN13", "EAN8", "UPCA", "UPCE", "CODE39", "CODE93", "ITF", "CODABAR")

    fun parse(json: JSONObject): Ticket {
        val jobId = json.optString("jobId")
        if (!JOB_ID.matches(jobId)) {
            throw TicketException("jobId obligatorio: 1–64 caracteres (letras, números, _ . : -)")
        }
        val arr = json.optJSONArray("lines") ?: throw TicketException("Falta lines[]")
        if (arr.length() == 0) throw TicketException("El ticket no tiene líneas")
        if (arr.length() > MAX_LINES) throw TicketException("Máximo $MAX_LINES líneas")

        val lines = (0 until arr.length()).map { i ->
            val o = arr.optJSONObject(i) ?: throw TicketException("lines[$i] no es un objeto")
            // Any failure inside parseLine, including its own TicketException, is replaced by one
            // prefixed with the index, e.g. "lines[3]: falta 'text'".
            runCatching { parseLine(o) }
                .getOrElse { throw TicketException("lines[$i]: ${it.message}") }
        }
        // An absent copies field means one copy, and anything outside 1..5 is rejected rather than
        // clamped.
        val copies = json.optInt("copies", 1)
        if (copies !in 1..5) throw TicketException("copies debe estar entre 1 y 5")

        return Ticket(
            jobId = jobId,
            lines = lines,
            copies = copies,
            cut = json.optBoolean("cut", true),
            openDrawer = json.optBoolean("openDrawer", false),
        )
    }

    /**
     * An unknown type throws, but unknown values of optional fields such as style, align or size
     * fall back to defaults instead.
     */
    private fun parseLine(o: JSONObject): TicketLine = when (o.optString("type")) {
        "text" -> TicketLine.Text(
            text = text(o, "text"),
            align = align(o),
            bold = o.optBoolean("bold"),
            size = size(o),
            underline = o.optBoolean("underline"),
        )

        "pair" -> TicketLine.Pair(
            left = text(o, "left"),
            right = text(o, "right"),
            bold = o.optBoolean("bold"),
            size = size(o),
        )

        "divider" -> TicketLine.Divider(
            when (o.optString("style", "dotted")) {
                "solid" -> DividerStyle.SOLID
                "empty" -> DividerStyle.EMPTY
                else -> DividerStyle.DOTTED
            }
        )

        "feed" -> {
            val lines = o.optInt("lines", 1)
            if (lines !in 1..10) throw TicketException("feed.lines entre 1 y 10")
            TicketLine.Feed(lines)
        }

        "qr" -> {
            val data = text(o, "data", max = 1000)
            val size = o.optInt("size", 6)
            if (size !in 2..16) throw TicketException("qr.size entre 2 y 16")
            // Upper-casing first lets "m" or "h" pass the check.
            val errorLevel = o.optString("errorLevel", "M").uppercase()
            if (errorLevel !in setOf("L", "M", "Q", "H")) throw TicketException("qr.errorLevel: L, M, Q o H")
            TicketLine.Qr(data, size, align(o, Align.CENTER), errorLevel)
        }

        "barcode" -> {
            val data = text(o, "data", max = 80)
            val symbology = o.optString("symbology", "CODE128").uppercase()
            if (symbology !in SYMBOLOGIES) throw TicketException("symbology no soportada: $symbology")
            val height = o.optInt("height", 80)
            if (height !in 20..255) throw TicketException("barcode.height entre 20 y 255")
            TicketLine.Barcode(
                data = data,
                symbology = symbology,
                height = height,
                align = align(o, Align.CENTER),
                showText = o.optBoolean("showText", true),
            )
        }

        "image" -> {
            val src = o.optString("src")
            if (src.isEmpty()) throw TicketException("image.src vacío")
            if (src.length > MAX_IMAGE_BASE64) throw TicketException("Imagen demasiado grande (máx. ~300 KB)")
            TicketLine.Image(
                base64 = src.substringAfter("base64,", src),
                align = align(o, Align.CENTER),
                widthPercent = o.optInt("widthPercent", 60).coerceIn(10, 100),
            )
        }

        "table" -> table(o)

        else -> throw TicketException("tipo de línea desconocido: '${o.optString("type")}'")
    }

    private fun table(o: JSONObject): TicketLine.Table {
        val cols = o.optJSONArray("columns") ?: throw TicketException("table.columns obligatorio")
        if (cols.length() !in 1..4) throw TicketException("table: de 1 a 4 columnas")
        val columns = (0 until cols.length()).map { i ->
            val c = cols.optJSONObject(i) ?: JSONObject()
            Column(c.optInt("w", 1).coerceIn(1, 12), align(c))
        }
        // A header, when present, is normalized to the column count just like the rows.
        val header = o.optJSONArray("header")?.let { cells(it, columns.size) }
        val rowsArr = o.optJSONArray("rows") ?: JSONArray()
        if (rowsArr.length() > 200) throw TicketException("table: máximo 200 filas")
        val rows = (0 until rowsArr.length()).map { i ->
            cells(rowsArr.optJSONArray(i) ?: throw TicketException("table.rows[$i] no es un arreglo"), columns.size)
        }
        return TicketLine.Table(columns, header, rows)
    }

    /**
     * The result always has exactly n cells: with 3 columns, ["a"] becomes ["a", "", ""], and
     * cells past n are dropped.
     */
    private fun cells(a: JSONArray, n: Int): List<String> =
        (0 until n).map { i ->
            val v = a.opt(i)
            // Non-string values such as numbers are turned into text, and each cell is cut to
            // MAX_TEXT rather than rejected.
            if (v == null || v == JSONObject.NULL) "" else v.toString().take(MAX_TEXT)
        }

    private fun text(o: JSONObject, key: String, max: Int = MAX_TEXT): String {
        // Only a missing key fails; an empty string is accepted as valid text.
        if (!o.has(key)) throw TicketException("falta '$key'")
        val v = o.opt(key)?.toString() ?: ""
        if (v.length > max) throw TicketException("'$key' excede $max caracteres")
        return v
    }

    /**
     * Matching ignores case, and the fallback differs by caller: LEFT for text, CENTER for qr,
     * barcode and image.
     */
    private fun align(o: JSONObject, fallback: Align = Align.LEFT) = when (o.optString("align").lowercase()) {
        "center" -> Align.CENTER
        "right" -> Align.RIGHT
        "left" -> Align.LEFT
        else -> fallback
    }

    private fun size(o: JSONObject) = when (o.optString("size").lowercase()) {
        "large" -> TextSize.LARGE
        "xlarge" -> TextSize.XLARGE
        else -> TextSize.NORMAL
    }
}
