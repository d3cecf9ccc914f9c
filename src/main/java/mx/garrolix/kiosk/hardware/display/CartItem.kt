package mx.garrolix.kiosk.hardware.display

/** Ítem de carrito a mostrar. */
data class CartItem(val name: String, val qty: Double, val amount: Double)
