/*
 * Drives the customer display through the printer's LCD handle, turning each DisplayState into
 * either a seven-segment amount or a line of text. Every show call runs inside printer.withLcd.
 * The first call sends INIT and WAKE once, and then the state is drawn through number or text. The
 * kind field starts as "segment". It switches to "lcd" for good the first time showDigital throws
 * an SdkException whose message is exactly "Unsupported function". After that, amounts are shown
 * as label plus value text.
 */
package mx.garrolix.kiosk.hardware.display

import com.sunmi.printerx.SdkException
import com.sunmi.printerx.api.LcdApi
import com.sunmi.printerx.enums.Command
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.hardware.printer.SunmiPrinterManager
import java.util.Locale

/**
 * Visor del cliente integrado, manejado vía el SDK de impresora.
 *
 *  - Modo siete segmentos: `showDigital(String)` con el monto.
 *  - Si la conexión no soporta `showDigital`: `showText(String, fontSize, align)`
 *    con leyenda + monto.
 */
class SunmiLcdDisplay(private val printer: SunmiPrinterManager) : CustomerDisplayManager {

    override val id: String = "sunmi-lcd"

    /** "segment" hasta que `showDigital` falle con "Unsupported function"; después
     *  todo sale como texto. */
    @Volatile override var kind: String = "segment"
        private set

    @Volatile private var initialized = false

    override suspend fun show(state: DisplayState) {
        printer.withLcd { lcd ->
            if (!initialized) {
                // Los errores de INIT/WAKE se ignoran.
                runCatching { lcd.config(Command.INIT) }
                runCatching { lcd.config(Command.WAKE) }
                // Set even when INIT or WAKE failed, so those commands are never sent again for
                // this instance.
                initialized = true
            }
            // Welcome shows 0.00, with the business name or "BIENVENIDO" if the name is blank.
            // Paid shows the change under "CAMBIO" when it is positive; otherwise it shows the
            // total under "GRACIAS". For example, change 0 and total 80 gives "GRACIAS 80.00".
            when (state) {
                DisplayState.Clear -> lcd.config(Command.CLEAR)
                is DisplayState.Welcome -> number(
                    lcd, 0.0, state.business.ifBlank { "BIENVENIDO" },
                )
                is DisplayState.Cart -> number(lcd, state.total, "TOTAL")
                is DisplayState.Total -> number(lcd, state.total, state.label ?: "TOTAL")
                is DisplayState.Qr -> number(lcd, state.total ?: 0.0, "PAGAR")
                is DisplayState.Paid -> number(
                    lcd,
                    if (state.change > 0) state.change else state.total,
                    if (state.change > 0) "CAMBIO" else "GRACIAS",
                )
                // En modo siete segmentos la promo no se muestra.
                is DisplayState.Promo -> text(lcd, state.title)
            }
        }
    }

    /**
     * Muestra [value] como "0.00" en los dígitos, o [fallbackLabel] + valor en
     * modo texto.
     */
    private fun number(lcd: LcdApi, value: Double, fallbackLabel: String) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is. For
        // example, 12.5 becomes "12.50" and 3.456 becomes "3.46".
        val digits = String.format(Locale.US, "%.2f", value)
        if (kind == "segment") {
            try {
                lcd.showDigital(digits)
                return
            } catch (e: SdkException) {
                // Only this exact message triggers the text fallback. Any other SdkException
                // propagates out of show.
                if (e.message == "Unsupported function") {
                    AppLog.w("Visor: showDigital no soportado en esta conexión; se usa texto")
                    // No return follows, so execution falls through to showText and the current
                    // amount is still shown in this same call.
                    kind = "lcd"
                } else {
                    throw e
                }
            }
        }
        lcd.showText("$fallbackLabel $digits", TEXT_SIZE, true)
    }

    private fun text(lcd: LcdApi, s: String) {
        // While in segment mode, a Promo state draws nothing and leaves the previous content on
        // the display.
        if (kind == "segment") return  // no representable en 7 segmentos
        lcd.showText(s, TEXT_SIZE, true)
    }

    private companion object {
        const val TEXT_SIZE = 24
    }
}
