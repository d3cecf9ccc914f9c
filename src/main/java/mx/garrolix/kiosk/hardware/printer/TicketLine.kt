/*
 * Describes printed ticket content as a closed set of immutable line variants (text, pairs,
 * dividers, tables, codes, images, feeds), each carrying its own layout defaults. Because the
 * interface is sealed, a when over TicketLine can be exhaustive without an else branch.
 */
package mx.garrolix.kiosk.hardware.printer

sealed interface TicketLine {

    data class Text(
        val text: String,
        val align: Align = Align.LEFT,
        val bold: Boolean = false,
        val size: TextSize = TextSize.NORMAL,
        val underline: Boolean = false,
    ) : TicketLine

    /**
     * This class shares its name with kotlin.Pair, so inside TicketLine the bare name Pair means
     * this class.
     */
    data class Pair(
        val left: String,
        val right: String,
        val bold: Boolean = false,
        val size: TextSize = TextSize.NORMAL,
    ) : TicketLine

    data class Divider(
        val style: DividerStyle = DividerStyle.DOTTED,
    ) : TicketLine

    data class Table(
        val columns: List<Column>,
        val header: List<String>?,
        val rows: List<List<String>>,
    ) : TicketLine

    data class Qr(
        val data: String,
        val size: Int = 6,
        val align: Align = Align.CENTER,
        val errorLevel: String = "M",
    ) : TicketLine

    data class Barcode(
        val data: String,
        val symbology: String,
        val height: Int = 80,
        val align: Align = Align.CENTER,
        val showText: Boolean = true,
    ) : TicketLine

    data class Image(
        val base64: String,
        val align: Align = Align.CENTER,
        val widthPercent: Int = 60,
    ) : TicketLine

    data class Feed(val lines: Int) : TicketLine
}
