/*
 * Runs TicketParser.parse on tickets assembled from JSON line strings and checks the parsed
 * Ticket, its defaults and clamped values, or the TicketException message. Messages name the
 * failing line as lines[i], so index tests put a valid line first. Each line type is checked for
 * its accepted shapes, its fallbacks for unknown options and its hard limits.
 */
package mx.garrolix.kiosk.hardware.printer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Reglas del contrato de impresión: límites del ticket y de cada tipo de línea. */
class TicketParserTest {

    /**
     * extra is spliced in right after jobId, so it must start with a comma.
     */
    private fun ticket(vararg lines: String, extra: String = "") =
        JSONObject("""{"jobId":"A-1"$extra,"lines":[${lines.joinToString(",")}]}""")

    private fun line(json: String): TicketLine = TicketParser.parse(ticket(json)).lines.single()

    private fun refused(t: JSONObject): String = assertThrows(TicketException::class.java) { TicketParser.parse(t) }.message!!

    private fun refused(line: String): String = refused(ticket(line))

    @Test fun ticketLimits() {
        val ok = """{"type":"text","text":"x"}"""
        val t = TicketParser.parse(ticket(ok))
        // copies defaults to 1, cut to true and openDrawer to false.
        assertEquals(listOf(1, true, false), listOf(t.copies, t.cut, t.openDrawer))
        // A 64-character id made of letters, digits, dot, underscore, colon and hyphen passes;
        // empty, spaced and 65-character ids do not.
        assertEquals("a.B_9:-".padEnd(64, 'z'), TicketParser.parse(ticket(ok).put("jobId", "a.B_9:-".padEnd(64, 'z'))).jobId)
        for (id in listOf("", "con espacio", "x".repeat(65))) refused(ticket(ok).put("jobId", id))
        refused(ticket(ok).apply { remove("jobId") })
        assertEquals("El ticket no tiene líneas", refused(ticket()))
        // 0..MAX_LINES yields MAX_LINES + 1 lines, one over the limit.
        refused(ticket(ok).put("lines", JSONArray((0..TicketParser.MAX_LINES).map { JSONObject(ok) })))
        for (copies in listOf(0, 6)) assertEquals("copies debe estar entre 1 y 5", refused(ticket(ok, extra = ""","copies":$copies""")))
        assertEquals("lines[1]: falta 'text'", refused(ticket(ok, """{"type":"text"}""")))
        assertEquals("lines[0]: tipo de línea desconocido: 'logo'", refused("""{"type":"logo"}"""))
        assertEquals("lines[0] no es un objeto", refused(ticket("3")))
    }

    @Test fun textRules() {
        assertEquals(TicketLine.Text("", Align.RIGHT, bold = true, TextSize.XLARGE, underline = true),
            line("""{"type":"text","text":"","align":"RIGHT","bold":true,"size":"XLarge","underline":true}"""))
        // A numeric text is turned into a string, and unknown align or size values fall back to
        // the defaults instead of being refused.
        assertEquals(TicketLine.Text("7"), line("""{"type":"text","text":7,"align":"justify","size":"huge"}"""))
        refused("""{"type":"text","text":"${"x".repeat(TicketParser.MAX_TEXT + 1)}"}""")
        assertEquals(TicketLine.Pair("A", "B", size = TextSize.LARGE), line("""{"type":"pair","left":"A","right":"B","size":"large"}"""))
        // An unknown divider style becomes DOTTED, and an absent feed count becomes 1.
        assertEquals(TicketLine.Divider(DividerStyle.DOTTED), line("""{"type":"divider","style":"wavy"}"""))
        assertEquals(TicketLine.Feed(1), line("""{"type":"feed"}"""))
        refused("""{"type":"feed","lines":11}""")
    }

    @Test fun codeRules() {
        // errorLevel is upper-cased, while size defaults to 6 and align to CENTER.
        assertEquals(TicketLine.Qr("d", 6, Align.CENTER, "H"), line("""{"type":"qr","data":"d","errorLevel":"h"}"""))
        refused("""{"type":"qr","data":"d","errorLevel":"X"}""")
        refused("""{"type":"qr","data":"d","size":17}""")
        refused("""{"type":"qr","data":"${"x".repeat(1001)}"}""")
        // Height defaults to 80, symbology is upper-cased, and a height of 19 below is refused.
        assertEquals(TicketLine.Barcode("1", "EAN13", 80, Align.LEFT, showText = false),
            line("""{"type":"barcode","data":"1","symbology":"ean13","align":"left","showText":false}"""))
        assertEquals("lines[0]: symbology no soportada: QR", refused("""{"type":"barcode","data":"1","symbology":"qr"}"""))
        refused("""{"type":"barcode","data":"1","height":19}""")
    }

    @Test fun tableAndImageRules() {
        assertEquals(
            TicketLine.Table(listOf(Column(12, Align.LEFT), Column(1, Align.RIGHT)), listOf("h", ""), listOf(listOf("1.5", ""), listOf("x", "y"))),
            line("""{"type":"table","columns":[{"w":30},{"w":0,"align":"right"}],"header":["h"],"rows":[[1.5,null],["x","y","z"]]}"""),
        )
        refused("""{"type":"table","columns":[{},{},{},{},{}]}""")
        assertEquals("lines[0]: table.rows[0] no es un arreglo", refused("""{"type":"table","columns":[{}],"rows":["a"]}"""))
        // The data-URL prefix is removed, and widthPercent is clamped down to 100 here and raised
        // to 10 below.
        assertEquals(TicketLine.Image("QUJD", Align.CENTER, 100), line("""{"type":"image","src":"data:image/png;base64,QUJD","widthPercent":150}"""))
        assertEquals(10, (line("""{"type":"image","src":"QUJD","widthPercent":1}""") as TicketLine.Image).widthPercent)
        refused("""{"type":"image","src":""}""")
        refused("""{"type":"image","src":"${"A".repeat(TicketParser.MAX_IMAGE_BASE64 + 1)}"}""")
    }
}
