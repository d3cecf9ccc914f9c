/*
 * Drives a Sunmi receipt printer through the PrinterX SDK: it connects lazily, reports printer
 * status, renders tickets, opens the cash drawer and exposes the LCD. Every public operation goes
 * through withPrinter, which switches to the IO dispatcher, obtains the shared Printer handle from
 * printer() and retries once after reconnecting when the SDK reports a lost service. The handle is
 * cached in a volatile field, and connection attempts are serialized by a mutex. SDK callbacks are
 * turned into suspensions with timeouts, by connect for the connection and by awaitResult for
 * print and drawer results, and SDK errors are translated into PrinterException codes.
 */
package mx.garrolix.kiosk.hardware.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.PrinterSdk.Printer
import com.sunmi.printerx.SdkException
import com.sunmi.printerx.api.LcdApi
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.PrintResult
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.ErrorLevel
import com.sunmi.printerx.enums.HumanReadable
import com.sunmi.printerx.enums.ImageAlgorithm
import com.sunmi.printerx.enums.PrinterInfo
import com.sunmi.printerx.enums.Status
import com.sunmi.printerx.enums.Symbology
import com.sunmi.printerx.style.BarcodeStyle
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle
import com.sunmi.printerx.enums.Align as SunmiAlign

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mx.garrolix.kiosk.core.log.AppLog

/**
 * Impresora Sunmi sobre el SDK PrinterX.
 *
 * Todas las llamadas van en [Dispatchers.IO]; la conexión con el servicio
 * queda serializada por [connectMutex].
 */
class SunmiPrinterManager(
    context: Context,
    private val paperWidthOverrideMm: () -> Int,
) : PrinterManager {

    override val id = "sunmi-printerx"

    /**
     * Holds the application context so the long-lived manager does not keep a shorter-lived
     * context alive.
     */
    private val appContext = context.applicationContext
    private val connectMutex = Mutex()

    @Volatile
    private var printer: Printer? = null

    /**
     * Double-checked lookup: the fast path reads the volatile field without locking, and the
     * re-check under the mutex makes concurrent callers share one connect() instead of each
     * starting their own.
     */
    private suspend fun printer(): Printer {
        printer?.let { return it }
        return connectMutex.withLock {
            printer ?: connect().also { printer = it }
        }
    }

    /**
     * Waits for the SDK's default-printer callback for at most CONNECT_TIMEOUT_MS; a timeout or an
     * SdkException thrown by getPrinter both become NOT_CONNECTED.
     */
    private suspend fun connect(): Printer = try {
        withTimeout(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                try {
                    PrinterSdk.getInstance().getPrinter(appContext, object : PrinterSdk.PrinterListen {
                        override fun onDefPrinter(p: Printer?) {
                            // A null printer is ignored and the wait continues, and the isActive
                            // check drops callbacks that arrive after a resume or a timeout.
                            if (p != null && cont.isActive) {
                                AppLog.i("PrinterX conectado: $p")
                                cont.resume(p)
                            }
                        }

                        override fun onPrinters(list: MutableList<Printer>?) = Unit
                    })
                } catch (e: SdkException) {
                    if (cont.isActive) cont.resumeWithException(
                        PrinterException("NOT_CONNECTED", e.message ?: ""),
                    )
                }
            }
        }
    } catch (e: TimeoutCancellationException) {
        throw PrinterException("NOT_CONNECTED", PrinterCodes.message("NOT_CONNECTED"))
    }

    /**
     * Ejecuta [block] en IO con el printer ya conectado. Si el SDK reporta la
     * conexión caída, invalida el handle y reintenta una vez reconectando.
     */
    private suspend fun <T> withPrinter(block: suspend (Printer) -> T): T =
        withContext(Dispatchers.IO) {
            // On a retry, block runs again from the start, so any work it did before the failure
            // is repeated. Exceptions that are not SdkException, such as the PrinterException from
            // connect, pass through unchanged.
            try {
                block(printer())
            } catch (e: SdkException) {
                when (e.message) {
                    "Print service disconnected", "Not initialized" -> {
                        AppLog.w("PrinterX desconectado; reconectando")
                        // Clearing the cached handle forces printer() to reconnect under the
                        // mutex; a second failure is mapped rather than retried again.
                        printer = null
                        try {
                            block(printer())
                        } catch (retry: SdkException) {
                            throw mapSdk(retry)
                        }
                    }
                    else -> throw mapSdk(e)
                }
            }
        }

    /**
     * Messages are matched exactly. "Unsupported function" maps to UNSUPPORTED, messages starting
     * with "Unsupported param : " map to PRINT_FAILED, and any other message, including null, maps
     * to NOT_CONNECTED.
     */
    private fun mapSdk(e: SdkException): PrinterException = when (e.message) {
        "Unsupported function" -> PrinterException(
            "UNSUPPORTED", PrinterCodes.message("UNSUPPORTED"),
        )
        else -> if (e.message?.startsWith("Unsupported param : ") == true) {
            PrinterException("PRINT_FAILED", e.message ?: "")
        } else {
            PrinterException(
                "NOT_CONNECTED", e.message ?: PrinterCodes.message("NOT_CONNECTED"),
            )
        }
    }

    // --- Estado ---------------------------------------------------------

    override suspend fun status(): PrinterStatus = try {
        // Status is never thrown as an error: any PrinterException from the connection or the
        // query is turned into an unavailable status.
        withPrinter { p ->
            val s = p.queryApi().status
            val code = mapStatus(s)
            PrinterStatus(
                ready = code == "READY",
                code = code,
                message = PrinterCodes.message(code),
                paperWidthMm = paperWidthMm(p),
                name = info(p, PrinterInfo.NAME),
                version = info(p, PrinterInfo.VERSION),
                hasCutter = hasCutter(p),
                vendorCode = s?.name,
            )
        }
    } catch (e: PrinterException) {
        // Only the code and the message are filled on failure; width, model, firmware and cutter
        // keep their defaults.
        PrinterStatus(
            ready = false,
            code = e.code,
            message = e.message ?: PrinterCodes.message(e.code),
        )
    }

    private fun mapStatus(s: Status?): String = when (s) {
        // The paper warning states still allow printing, so they count as READY. A null or
        // unlisted status falls to UNKNOWN.
        Status.READY, Status.WARN_THERMAL_PAPER, Status.WARN_STANDARD_PAPER,
        Status.WARN_SPECIAL_PAPER -> "READY"
        Status.ERR_PAPER_OUT -> "PAPER_OUT"
        Status.ERR_COVER, Status.ERR_COVER_INCOMPLETE -> "COVER_OPEN"
        Status.ERR_PRINTER_HOT, Status.ERR_MOTOR_HOT -> "OVERHEAT"
        Status.ERR_PAPER_JAM -> "PAPER_JAM"
        Status.ERR_CUTTER -> "CUTTER_ERROR"
        Status.OFFLINE, Status.COMM -> "OFFLINE"
        else -> "UNKNOWN"
    }

    /** Si la consulta falla o viene en blanco, devuelve null. */
    private fun info(p: Printer, what: PrinterInfo): String? =
        runCatching { p.queryApi().getInfo(what) }.getOrNull()?.takeIf { it.isNotBlank() }

    private fun paperWidthMm(p: Printer): Int {
        val override = paperWidthOverrideMm()
        // Only 58 or 80 is accepted as an override; any other value, such as 0, falls back to what
        // the SDK reports.
        if (override == 58 || override == 80) return override
        // A failed or blank query gives an empty string and therefore 58. A report containing "80"
        // gives 80 even if it also contains "58".
        val raw = info(p, PrinterInfo.PAPER).orEmpty()
        return when {
            "80" in raw -> 80
            "58" in raw -> 58
            else -> 58
        }
    }

    private fun hasCutter(p: Printer): Boolean? {
        // Returns null when the SDK gives no answer. Matching is case-insensitive, so "YES" gives
        // true. A number counts as having a cutter when it is above zero: "2" gives true and "0"
        // gives false. Any other text gives null.
        val raw = info(p, PrinterInfo.CUTTER)?.lowercase() ?: return null
        return when {
            raw == "true" || raw == "yes" -> true
            raw == "false" || raw == "no" -> false
            else -> raw.toIntOrNull()?.let { it > 0 }
        }
    }

    // --- Ticket ---------------------------------------------------------

    override suspend fun print(ticket: Ticket) = withPrinter { p ->
        runCatching { p.queryApi().status }.getOrNull()?.let { s ->
            val code = mapStatus(s)
            // A status that cannot be read, or reads UNKNOWN, does not block printing. A definite
            // fault such as PAPER_OUT is raised before anything is sent.
            if (code != "READY" && code != "UNKNOWN") {
                throw PrinterException(code, PrinterCodes.message(code))
            }
        }

        val widthMm = paperWidthMm(p)
        // The line width in dots follows the paper width: 576 for 80 mm and 384 otherwise. It
        // sizes images below.
        val dots = if (widthMm == 80) 576 else 384

        val line = p.lineApi()
        line.initLine(BaseStyle.getStyle().setAlign(SunmiAlign.DEFAULT))
        // With this mode on, the rendered lines are held and sent together by printTrans, whose
        // result code awaitResult waits for.
        line.enableTransMode(true)

        for (item in ticket.lines) renderLine(line, item, dots)
        line.autoOut()

        val code = awaitResult { cb -> line.printTrans(cb) }
        if (code != 0) {
            // The status is queried again so a failure can report a concrete cause. READY or
            // UNKNOWN there becomes PRINT_FAILED, and the SDK code is appended to the message.
            val s = runCatching { p.queryApi().status }.getOrNull()
            val mapped = mapStatus(s).let { if (it == "READY" || it == "UNKNOWN") "PRINT_FAILED" else it }
            throw PrinterException(mapped, PrinterCodes.message(mapped) + " (código $code)")
        }

        // Cutting requires hasCutter to be exactly true, so an unknown cutter (null) skips it. A
        // failed cut is only logged, because the ticket has already printed.
        if (ticket.cut && hasCutter(p) == true) {
            runCatching { p.commandApi().sendEscCommand(byteArrayOf(0x1D, 0x56, 1)) }
                .onFailure { e -> AppLog.w("Corte de papel no aplicado", e) }
        }
    }

    /**
     * Enum names for the QR error level and the barcode symbology are resolved with valueOf, which
     * throws IllegalArgumentException for an unknown name; that exception is not mapped by
     * withPrinter.
     */
    private fun renderLine(line: LineApi, l: TicketLine, dots: Int) {
        when (l) {
            is TicketLine.Text -> line.printText(l.text, text(l.align, l.bold, l.size, l.underline))

            is TicketLine.Pair -> line.printTexts(
                arrayOf(l.left, l.right),
                intArrayOf(3, 2),
                arrayOf(text(Align.LEFT, l.bold, l.size), text(Align.RIGHT, l.bold, l.size)),
            )

            is TicketLine.Table -> {
                // Header and rows share the column weights so their cells line up; header cells
                // are bold with each column's alignment.
                val weights = l.columns.map { it.weight }.toIntArray()
                l.header?.let { header ->
                    line.printTexts(
                        header.toTypedArray(),
                        weights,
                        l.columns.map { text(it.align, bold = true) }.toTypedArray(),
                    )
                }
                l.rows.forEach { row ->
                    line.printTexts(
                        row.toTypedArray(),
                        weights,
                        l.columns.map { text(it.align) }.toTypedArray(),
                    )
                }
            }

            is TicketLine.Divider -> when (l.style) {
                DividerStyle.SOLID -> line.printDividingLine(DividingLine.SOLID, 2)
                DividerStyle.DOTTED -> line.printDividingLine(DividingLine.DOTTED, 2)
                // EMPTY uses a taller height than the solid and dotted lines, so it works as
                // vertical spacing.
                DividerStyle.EMPTY -> line.printDividingLine(DividingLine.EMPTY, 16)
            }

            is TicketLine.Feed -> repeat(l.lines) { line.printText(" ", text(Align.LEFT)) }

            is TicketLine.Qr -> line.printQrCode(
                l.data,
                QrStyle.getStyle()
                    .setDot(l.size)
                    .setErrorLevel(ErrorLevel.valueOf(l.errorLevel))
                    .setAlign(sAlign(l.align)),
            )

            is TicketLine.Barcode -> line.printBarCode(
                l.data,
                BarcodeStyle.getStyle()
                    .setSymbology(Symbology.valueOf(l.symbology))
                    .setBarHeight(l.height)
                    .setDotWidth(2)
                    .setReadable(if (l.showText) HumanReadable.POS_TWO else HumanReadable.HIDE)
                    .setAlign(sAlign(l.align)),
            )

            is TicketLine.Image -> {
                // For example, 50 percent on 80 mm paper gives 576 * 50 / 100 = 288 dots.
                val targetWidth = dots * l.widthPercent / 100
                val bmp = decodeImage(l.base64, targetWidth)
                    ?: throw PrinterException("PRINT_FAILED", "No se pudo leer la imagen del ticket")
                line.printBitmap(
                    bmp,
                    BitmapStyle.getStyle()
                        .setAlgorithm(ImageAlgorithm.BINARIZATION)
                        .setAlign(sAlign(l.align)),
                )
            }
        }
    }

    private fun text(
        align: Align,
        bold: Boolean = false,
        size: TextSize = TextSize.NORMAL,
        underline: Boolean = false,
    ): TextStyle = TextStyle()
        .setTextSize(
            when (size) {
                // Font sizes are passed to the SDK's TextStyle as they stand: 24 for normal, 32
                // for large and 44 for extra large.
                TextSize.NORMAL -> 24
                TextSize.LARGE -> 32
                TextSize.XLARGE -> 44
            },
        )
        .enableBold(bold)
        .enableUnderline(underline)
        .setAlign(sAlign(align))

    private fun sAlign(a: Align) = when (a) {
        Align.LEFT -> SunmiAlign.LEFT
        Align.CENTER -> SunmiAlign.CENTER
        Align.RIGHT -> SunmiAlign.RIGHT
    }

    /**
     * Returns null for bad Base64 or undecodable bytes; the return inside the inline runCatching
     * exits decodeImage itself.
     */
    private fun decodeImage(base64: String, maxWidth: Int): Bitmap? = runCatching {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Images that already fit are kept at their size and never enlarged.
        if (src.width <= maxWidth) src
        else {
            // Height keeps the aspect ratio, using Long to avoid overflow. For example, 800x400
            // scaled to 384 gives 400*384/800 = 192. A very flat image is clamped to at least 1
            // pixel.
            val h = (src.height.toLong() * maxWidth / src.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, maxWidth, h, true)
        }
    }.getOrNull()

    // --- Cajón ----------------------------------------------------------

    override suspend fun openDrawer() = withPrinter { p ->
        val code = awaitResult { cb -> p.cashDrawerApi().open(cb) }
        // Any non-zero callback code is treated as a failure.
        if (code != 0) {
            throw PrinterException("DRAWER_FAILED", "El cajón no respondió (código $code)")
        }
        AppLog.i("Cajón abierto")
    }

    /**
     * Null means the state could not be read, as distinct from false, which means a closed drawer.
     */
    override suspend fun isDrawerOpen(): Boolean? = try {
        withPrinter { p -> p.cashDrawerApi().isOpen }
    } catch (e: PrinterException) {
        null
    }

    // --- LCD --------------------------------------------------------------

    /** Ejecuta [block] sobre la API de la pantalla LCD de la impresora. */
    suspend fun <T> withLcd(block: (LcdApi) -> T): T =
        withPrinter { p -> block(p.lcdApi()) }

    // --- Auxiliares -------------------------------------------------------

    private companion object {
        /**
         * Connection wait used by connect.
         */
        const val CONNECT_TIMEOUT_MS = 8_000L
        /**
         * Wait for a print or drawer callback; it is longer than the connect timeout.
         */
        const val PRINT_TIMEOUT_MS = 45_000L
    }

    /** Convierte la devolución por callback del SDK en una suspensión con timeout. */
    private suspend fun awaitResult(start: (PrintResult) -> Unit): Int = try {
        // Callbacks after a timeout are ignored through the isActive check. A timeout becomes
        // TIMEOUT, while non-zero codes are returned to the caller after being logged.
        withTimeout(PRINT_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                start(
                    object : PrintResult() {
                        override fun onResult(resultCode: Int, message: String?) {
                            if (resultCode != 0) {
                                AppLog.w("PrinterX resultado $resultCode: $message")
                            }
                            if (cont.isActive) cont.resume(resultCode)
                        }
                    },
                )
            }
        }
    } catch (e: TimeoutCancellationException) {
        throw PrinterException("TIMEOUT", PrinterCodes.message("TIMEOUT"))
    }
}
