/*
 * Fixed keys naming each hardware capability, used as the key of every Capability that providers
 * report.
 */
package mx.garrolix.kiosk.hardware

/** Claves estables de capacidades. */
object CapabilityKeys {
    const val PRINTER = "printer"
    const val NFC = "nfc"
    const val CAMERA = "camera"
    const val SCANNER = "scanner"
    const val CASH_DRAWER = "cashDrawer"
    const val CUSTOMER_DISPLAY = "customerDisplay"
    const val BLUETOOTH = "bluetooth"
    const val USB_HOST = "usbHost"
}
