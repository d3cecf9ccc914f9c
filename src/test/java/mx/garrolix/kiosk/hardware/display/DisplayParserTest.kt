/*
 * Calls DisplayParser.parse directly with a method name and a JSON body, then checks the
 * DisplayState it builds or the DisplayException message it raises. Cases cover blank and
 * over-long text, required and optional numbers, currency, and cart item limits.
 */
package mx.garrolix.kiosk.hardware.display

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Reglas de DisplayParser: campos obligatorios, topes y números válidos. */
class DisplayParserTest {

    private fun parse(method: String, json: String = "{}") = DisplayParser.parse(method, JSONObject(json))

    /**
     * Returns the exception message, so tests compare the exact text the parser produced.
     */
    private fun refused(method: String, json: String = "{}"): String =
        assertThrows(DisplayException::class.java) { parse(method, json) }.message!!

    @Test fun textViews() {
        // A blank message becomes null while an absent business becomes an empty string; longer
        // values are cut to 80 and 120 characters.
        assertEquals(DisplayState.Welcome("", null), parse("showWelcome", """{"message":"  "}"""))
        assertEquals(DisplayState.Welcome("x".repeat(80), "y".repeat(120)),
            parse("showWelcome", """{"business":"${"x".repeat(90)}","message":"${"y".repeat(130)}"}"""))
        assertEquals("Falta 'title'", refused("showPromo", """{"title":" "}"""))
        // An unreadable optional total is dropped to null, whereas showTotal below refuses one
        // because its total is required.
        assertEquals(DisplayState.Qr("pago", "Escanee", null), parse("showQr", """{"data":"pago","caption":"Escanee","total":"n/a"}"""))
        assertEquals("Falta 'data'", refused("showQr"))
        assertEquals(DisplayState.Clear, parse("clear"))
        assertEquals("Método de pantalla desconocido: showVideo", refused("showVideo"))
    }

    @Test fun amounts() {
        assertEquals(DisplayState.Total(12.5, "USD", null), parse("showTotal", """{"total":"12.5","currency":"usdollar"}"""))
        assertEquals("Falta 'total'", refused("showTotal"))
        // 2e9 is a valid JSON number but is still refused.
        assertEquals("'total' no es un número válido", refused("showTotal", """{"total":2e9}"""))
        refused("showTotal", """{"total":"abc"}""")
        assertEquals(DisplayState.Paid(80.0, 0.0, "MXN", null), parse("showPaid", """{"total":80}"""))
    }

    @Test fun cartItems() {
        val items = JSONArray((1..120).map { JSONObject().put("name", "p$it").put("price", 2) }).put(0, "no es objeto")
        val cart = DisplayParser.parse("showCart", JSONObject().put("items", items).put("total", 10).put("tax", 1.6)) as DisplayState.Cart
        // The string at index 0 is skipped and the list capped, leaving 99 of the 120 entries. The
        // first kept item is p2, with quantity defaulting to 1.
        assertEquals(99, cart.items.size)
        assertEquals(CartItem("p2", 1.0, 2.0), cart.items.first())
        assertEquals(listOf(null, 1.6, 10.0, "MXN"), listOf(cart.subtotal, cart.tax, cart.total, cart.currency))
        assertEquals("'amount' no es un número válido",
            refused("showCart", """{"total":1,"items":[{"name":"a","amount":"x"}]}"""))
    }
}
