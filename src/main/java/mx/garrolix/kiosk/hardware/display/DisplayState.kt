/*
 * Closed set of screens the customer display can render; DisplayParser builds them and
 * CustomerDisplayManager.show consumes them, so a when over them can be exhaustive.
 */
package mx.garrolix.kiosk.hardware.display

/**
 * Estado de la pantalla del cliente.
 */
sealed interface DisplayState {
    data class Welcome(val business: String, val message: String?) : DisplayState
    data class Promo(val title: String, val message: String?) : DisplayState
    /**
     * total is null when it is absent from the request or cannot be parsed.
     */
    data class Qr(val data: String, val caption: String?, val total: Double?) : DisplayState
    data class Cart(
        val items: List<CartItem>,
        val subtotal: Double?,
        val tax: Double?,
        val total: Double,
        val currency: String,
    ) : DisplayState
    data class Total(val total: Double, val currency: String, val label: String?) : DisplayState
    data class Paid(val total: Double, val change: Double, val currency: String, val message: String?) : DisplayState
    data object Clear : DisplayState
}
