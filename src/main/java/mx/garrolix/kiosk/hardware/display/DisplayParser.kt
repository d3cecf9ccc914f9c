/*
 * Converts a display method name and its JSON params into a DisplayState, capping text lengths and
 * item count and range-checking numbers. parse dispatches on the method, and the private helpers
 * each read a single field. They throw DisplayException when a required value is missing or
 * unusable. The parser holds no state.
 */
package mx.garrolix.kiosk.hardware.display

import kotlin.math.min
import org.json.JSONObject

/**
 * Traduce el JSON de un método de pantalla a [DisplayState] aplicando
 * topes: ítems ≤100, amount/total válidos, strings con tope.
 * Función pura → testeable.
 */
object DisplayParser {
    /**
     * With 150 entries, at most the first 100 are read.
     */
    private const val MAX_ITEMS = 100

    @Throws(DisplayException::class)
    fun parse(method: String, p: JSONObject): DisplayState = when (method) {
        "showWelcome" -> DisplayState.Welcome(
            business = text(p, "business", 80, required = false),
            message = p.optString("message").take(120).ifBlank { null },
        )
        "showPromo" -> DisplayState.Promo(
            title = text(p, "title", 80, required = true),
            message = p.optString("message").take(200).ifBlank { null },
        )
        "showQr" -> DisplayState.Qr(
            data = text(p, "data", 700, required = true),
            caption = p.optString("caption").take(120).ifBlank { null },
            total = optNullable(p, "total"),
        )
        "showCart" -> {
            val arr = p.optJSONArray("items")
            // Entries that are not objects are dropped, so the cart may hold fewer items than the
            // cap; a missing items array gives an empty cart.
            val items = (0 until min(arr?.length() ?: 0, MAX_ITEMS)).mapNotNull { i ->
                val o = arr?.optJSONObject(i) ?: return@mapNotNull null
                // A missing amount falls back to price, then to 0.0; an amount that is present but
                // invalid throws.
                CartItem(
                    name = o.optString("name").take(60),
                    qty = o.optDouble("qty", 1.0),
                    amount = num(o, "amount", o.optDouble("price", 0.0)),
                )
            }
            DisplayState.Cart(
                items = items,
                subtotal = optNullable(p, "subtotal"),
                tax = optNullable(p, "tax"),
                total = num(p, "total"),
                currency = currency(p),
            )
        }
        "showTotal" -> DisplayState.Total(
            total = num(p, "total"),
            currency = currency(p),
            label = p.optString("label").take(40).ifBlank { null },
        )
        "showPaid" -> DisplayState.Paid(
            total = num(p, "total"),
            change = p.optDouble("change", 0.0),
            currency = currency(p),
            message = p.optString("message").take(120).ifBlank { null },
        )
        "clear" -> DisplayState.Clear
        else -> throw DisplayException("Método de pantalla desconocido: $method")
    }

    @Throws(DisplayException::class)
    private fun num(p: JSONObject, key: String, default: Double? = null): Double = when {
        // An absent key returns the default or throws if there is none; a present value must be
        // finite and within ±1e9, so "abc" or 2e9 throws.
        !p.has(key) -> default ?: throw DisplayException("Falta '$key'")
        else -> p.optDouble(key, Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() && it in -1e9..1e9 }
            ?: throw DisplayException("'$key' no es un número válido")
    }

    /**
     * Unlike num, an unparsable value becomes null instead of throwing.
     */
    private fun optNullable(p: JSONObject, key: String): Double? =
        if (p.has(key)) p.optDouble(key, Double.NaN).takeIf { !it.isNaN() } else null

    @Throws(DisplayException::class)
    private fun text(p: JSONObject, key: String, max: Int = 80, required: Boolean = true): String {
        val s = p.optString(key)
        // A missing key reads as blank here, so absence and whitespace-only values fail the same
        // way when the field is required.
        if (required && s.isBlank()) throw DisplayException("Falta '$key'")
        return s.take(max)
    }

    /**
     * MXN applies only when the key is absent; values are cut to three characters and upper-cased,
     * so "usd" becomes "USD".
     */
    private fun currency(p: JSONObject) = p.optString("currency", "MXN").take(3).uppercase()
}
