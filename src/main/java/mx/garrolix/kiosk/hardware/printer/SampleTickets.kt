/*
 * Builds a fixed test ticket that exercises every TicketLine kind at least once, stamped with the
 * current time, the device name and the app version. The result is a plain Ticket value that can
 * be handed to PrinterManager.print like any other ticket.
 */
package mx.garrolix.kiosk.hardware.printer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SampleTickets {
    /**
     * Ticket de prueba que recorre los distintos tipos de línea: texto con
     * alineación y estilos, separadores, tabla, pares, QR, código de barras y avance.
     */
    fun test(deviceName: String, appVersion: String): Ticket {
        // Locale.US keeps the digits ASCII whatever the device language; the time comes from the
        // device's default time zone.
        val now = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Date())
        // A job in a different millisecond gets a new jobId, so printing the test again is not
        // reported as a DUPLICATE of an earlier run.
        val jobId = "test-${System.currentTimeMillis()}"
        return Ticket(
            jobId = jobId,
            cut = true,
            lines = listOf(
                TicketLine.Text("ACME CORP", align = Align.CENTER, bold = true, size = TextSize.XLARGE),
                TicketLine.Text("Prueba de impresión", align = Align.CENTER, size = TextSize.LARGE),
                TicketLine.Text(deviceName.ifBlank { "Equipo sin nombre" }, align = Align.CENTER),
                TicketLine.Text(now, align = Align.CENTER),
                TicketLine.Divider(DividerStyle.SOLID),
                TicketLine.Text("Texto normal a la izquierda"),
                TicketLine.Text("Centrado", align = Align.CENTER),
                TicketLine.Text("A la derecha", align = Align.RIGHT),
                TicketLine.Text("Negritas", bold = true),
                TicketLine.Text("Subrayado", underline = true),
                TicketLine.Text("Acentos: áéíóú ñ Ñ ¿? ¡!"),
                TicketLine.Divider(DividerStyle.DOTTED),
                TicketLine.Table(
                    columns = listOf(
                        Column(6, Align.LEFT),
                        Column(2, Align.RIGHT),
                        Column(4, Align.RIGHT),
                    ),
                    header = listOf("Producto", "Cant", "Importe"),
                    rows = listOf(
                        listOf("Café americano", "2", "$90.00"),
                        listOf("Pan dulce", "1", "$25.00"),
                    ),
                ),
                TicketLine.Divider(DividerStyle.DOTTED),
                TicketLine.Pair("Subtotal", "$99.14"),
                TicketLine.Pair("IVA 16%", "$15.86"),
                TicketLine.Pair("TOTAL", "$115.00", bold = true, size = TextSize.LARGE),
                TicketLine.Pair("Efectivo", "$200.00"),
                TicketLine.Pair("Cambio", "$85.00"),
                TicketLine.Divider(DividerStyle.EMPTY),
                TicketLine.Qr(data = "https://acme.example", size = 6),
                TicketLine.Barcode(data = "000123456789", symbology = "CODE128", height = 70),
                TicketLine.Text(
                    "ACME Kiosk Browser $appVersion",
                    align = Align.CENTER,
                ),
                TicketLine.Feed(1),
            ),
        )
    }
}
