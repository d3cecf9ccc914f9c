/*
 * Supplies the shared helpers the hardware tests use to rebuild services and to talk to the page
 * bridge, and runs the SUNMI terminal checks. Each test first makes Build report the SUNMI maker
 * and registers the printer service package, then rebuilds ServiceLocator so its provider becomes
 * SunmiProvider, provisions the kiosk and opens BrowserActivity. Tests send bridge methods through
 * call and compare the JSON reply with what StandInDevice recorded: printed job lines, drawer
 * state, and LCD text and commands. PrintJobStore is read back to check what each jobId left
 * behind. The teardown restores Build and rebuilds the services, so later test classes see a
 * generic terminal.
 */
package mx.garrolix.kiosk.hardware

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import com.sunmi.printerx.StandInDevice
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.Status
import java.io.ByteArrayOutputStream
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.admin.AdminActivity
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.browser.deliver
import mx.garrolix.kiosk.browser.launchBrowser
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import mx.garrolix.kiosk.hardware.printer.JobStatus
import mx.garrolix.kiosk.hardware.printer.PrintCoordinator
import mx.garrolix.kiosk.hardware.printer.PrintJobStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * KioskApp ya corrió ServiceLocator.init con el equipo de antes de la prueba: se repite con el de
 * ahora. `printing` es un lazy que vive lo que el proceso y Robolectric conserva los objetos de
 * Kotlin entre pruebas, así que se le da el valor que su inicializador calcularía con este equipo.
 */
internal fun restartServices() {
    // ServiceLocator is rebuilt from the application Robolectric created for the current test.
    val app = RuntimeEnvironment.getApplication()
    // Re-reads the current maker and installed packages, so hardware becomes SunmiProvider after
    // the SUNMI setup and the generic provider otherwise.
    ServiceLocator.init(app)
    // Kotlin keeps a by-lazy property's delegate in a static field named after the property plus
    // $delegate; the field is private, so reflection needs isAccessible.
    val lazy = ServiceLocator::class.java.getDeclaredField("printing\$delegate").apply { isAccessible = true }.get(null)
    // Writing the lazy's _value replaces whatever printing held from an earlier test: either a
    // PrintCoordinator over the new printer with a fresh PrintJobStore, or null when the provider
    // offers no printer.
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        .set(lazy, ServiceLocator.hardware.printer()?.let { PrintCoordinator(it, PrintJobStore(app)) })
}

/** Llama a [method] desde la página como lo hace istc-kiosk-sdk.js; devuelve la respuesta. */
internal fun BrowserActivity.call(method: String, params: JSONObject = JSONObject()): JSONObject =
    bridge!!.deliver(JSONObject().put("v", 1).put("id", "p1").put("method", method).put("params", params).toString())
        .messages.single()

/**
 * getJSONObject throws when the key is absent, so asking for result on an error reply, or for
 * error on a success, fails the test at once instead of yielding null.
 */
internal val JSONObject.result: JSONObject get() = getJSONObject("result")
internal val JSONObject.error: JSONObject get() = getJSONObject("error")

/** Terminal SUNMI (fabricante SUNMI y servicio de impresión instalado) sobre el sustituto de PrinterX. */
@RunWith(RobolectricTestRunner::class)
class SunmiTerminalTest {
    private val app = RuntimeEnvironment.getApplication()
    // Assigned in the @Before method after the services are rebuilt, so each test talks to a
    // browser bound to the SUNMI provider.
    private lateinit var a: BrowserActivity

    @Before fun sunmi() {
        ShadowBuild.setManufacturer("SUNMI")
        // versionName 5.0 is what the capabilities detail later reports as the service version.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = SunmiProvider.PRINTER_SERVICE_PACKAGE; versionName = "5.0" },
        )
        // Clears the recorded jobs, flags and displays, since StandInDevice's state is shared
        // across tests.
        StandInDevice.reset()
        // Must come after the Build and package changes above; rebuilding earlier would still pick
        // the generic provider.
        restartServices()
        provision()
        a = launchBrowser()
    }

    /** Las pruebas que siguen no heredan la impresora de esta. */
    @After fun generic() {
        // Restores the real Build values before the rebuild, so the next provider chosen is not
        // SunmiProvider.
        ShadowBuild.reset()
        restartServices()
    }

    // Opens a fresh PrintJobStore on each call and closes it through use, so the test reads what
    // the print path stored; !! makes a missing jobId fail the test.
    private fun job(jobId: String) = PrintJobStore(app).use { it.get(jobId)!! }

    // With no explicit lines, a single text line is inserted, because TicketParser refuses a
    // ticket without lines; openDrawer is spliced in as a raw JSON boolean.
    private fun ticket(jobId: String, vararg lines: String, openDrawer: Boolean = false) = JSONObject(
        """{"jobId":"$jobId","openDrawer":$openDrawer,"lines":[${lines.joinToString(",").ifEmpty { """{"type":"text","text":"Hola"}""" }}]}""",
    )

    @Test fun sunmiProviderOffersAReadyPrinter() {
        assertTrue(ServiceLocator.hardware is SunmiProvider)
        val caps = a.call("device.getCapabilities").result
        assertEquals("sunmi", caps.getString("provider"))
        // The detail joins the PrinterX driver with the versionName installed in the setup.
        assertEquals("PrinterX · servicio SUNMI v5.0", caps.getJSONObject("capabilities").getJSONObject("printer").getString("detail"))
        assertEquals("AVAILABLE", caps.getJSONObject("capabilities").getJSONObject("cashDrawer").getString("state"))
        val s = a.call("printer.getStatus").result
        assertEquals("READY", s.getString("code"))
        assertTrue(s.getBoolean("ready"))
        assertEquals(58, s.getInt("paperWidth"))
        assertTrue(s.getBoolean("cutter"))
        assertEquals("PrinterX stand-in", s.getString("name"))
        assertEquals("sunmi-printerx", s.getString("driver"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // la imagen del ticket se decodifica de verdad
    @Test fun printTicketPrintsEveryLineOnceAndStoresTheJob() {
        // An 800x400 bitmap has a 2:1 ratio, so the 230-dot width expected below gives 115 rows
        // (230 × 400 / 800).
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val t = ticket(
            "V-1",
            """{"type":"text","text":"Mi Tienda","align":"center","bold":true,"size":"large"}""",
            """{"type":"table","columns":[{"w":3},{"w":1,"align":"right"}],"header":["Art","Imp"],"rows":[["Pan",25]]}""",
            """{"type":"divider","style":"solid"}""",
            """{"type":"pair","left":"TOTAL","right":"$25.00"}""",
            """{"type":"qr","data":"https://f.example/1"}""",
            """{"type":"barcode","data":"12345678","symbology":"ean8","height":60}""",
            """{"type":"image","src":"data:image/png;base64,${Base64.encodeToString(png, Base64.NO_WRAP)}"}""",
            """{"type":"feed","lines":1}""",
        )
        val r = a.call("printer.printTicket", t).result
        assertEquals("PRINTED", r.getString("status"))
        // drawerOpened appears only when the ticket asks for the drawer, and this one does not.
        assertFalse(r.has("drawerOpened"))
        // Each ticket line maps to one recorded entry. The table keeps its column weights 3 and 1,
        // a pair becomes two cells weighted 3 and 2, and the one-line feed is recorded as a text
        // entry. autoOut plus cut close the job because cut defaults to true.
        assertEquals(
            listOf(
                "text[CENTER,bold,32] Mi Tienda", "cells[3,1] Art | Imp", "cells[3,1] Pan | 25", "divider SOLID",
                "cells[3,2] TOTAL | $25.00", "qr[6,M,CENTER] https://f.example/1",
                "barcode[EAN8,60,2,POS_TWO,CENTER] 12345678",
                // 60 % de 384 puntos (58 mm) = 230; el alto guarda la proporción.
                "image[BINARIZATION,CENTER] 230x115", "text[LEFT,24]  ", "autoOut", "cut",
            ),
            StandInDevice.jobs.single(),
        )
        assertEquals(JobStatus.PRINTED, job("V-1").status)
        // El mismo jobId no vuelve a imprimir.
        assertEquals("DUPLICATE", a.call("printer.printTicket", t).result.getString("status"))
        assertEquals(1, StandInDevice.jobs.size)
    }

    @Test fun failedPrintMarksTheJobFailedAndCanBeRetried() {
        // The flag fails only the next print, so the retry below succeeds.
        StandInDevice.failNextPrint = true
        val e = a.call("printer.printTicket", ticket("V-2")).error
        assertEquals("HARDWARE_ERROR", e.getString("code"))
        assertEquals("PRINT_FAILED", e.getString("reason"))
        // The failure reason is kept on the stored job as well as returned to the page.
        assertEquals("PRINT_FAILED", job("V-2").error)
        assertEquals(JobStatus.FAILED, job("V-2").status)
        // Reprint is refused with NOT_PRINTED while the job is FAILED. Yet printTicket with the
        // same jobId is accepted again and counts a second attempt.
        assertEquals("NOT_PRINTED", a.call("printer.reprint", JSONObject().put("jobId", "V-2")).error.getString("reason"))
        assertEquals("PRINTED", a.call("printer.printTicket", ticket("V-2")).result.getString("status"))
        assertEquals(2, job("V-2").attempts)
    }

    @Test fun paperOutIsReportedAndNothingIsSent() {
        // With paper out, printTicket is refused before anything is sent, so StandInDevice records
        // no job at all.
        StandInDevice.status = Status.ERR_PAPER_OUT
        val s = a.call("printer.getStatus").result
        assertFalse(s.getBoolean("ready"))
        assertEquals("PAPER_OUT", s.getString("code"))
        assertEquals("PAPER_OUT", a.call("printer.printTicket", ticket("V-3")).error.getString("reason"))
        assertTrue(StandInDevice.jobs.isEmpty())
    }

    @Test fun drawerOpensAfterThePrint() {
        val r = a.call("printer.printTicket", ticket("V-4", openDrawer = true)).result
        assertTrue(r.getBoolean("drawerOpened"))
        assertTrue(StandInDevice.drawerOpen)
    }

    @Test fun drawerFailureAfterPrintKeepsTheJobPrinted() {
        // A drawer failure after printing does not turn the reply into an error: the ticket stays
        // PRINTED and the failure is reported in drawerError.
        StandInDevice.failNextDrawer = true
        val r = a.call("printer.printTicket", ticket("V-5", openDrawer = true)).result
        assertEquals("PRINTED", r.getString("status"))
        assertFalse(r.getBoolean("drawerOpened"))
        assertEquals("DRAWER_FAILED", r.getString("drawerError"))
        assertEquals(JobStatus.PRINTED, job("V-5").status)
    }

    @Test fun reprintPrintsTheStoredTicketMarked() {
        a.call("printer.printTicket", ticket("V-6", """{"type":"text","text":"Pan dulce"}""", openDrawer = true))
        // Resetting the flag shows that the reprint does not open the drawer again, even though
        // the original ticket asked for it.
        StandInDevice.drawerOpen = false
        assertEquals("PRINTED", a.call("printer.reprint", JSONObject().put("jobId", "V-6")).result.getString("status"))
        // The reprint puts a centred bold banner first, then the stored lines in their original
        // order.
        assertEquals(listOf("text[CENTER,bold,32] *** REIMPRESIÓN ***", "text[LEFT,24] Pan dulce"), StandInDevice.lastJob().take(2))
        assertFalse(StandInDevice.drawerOpen)
        // Reprints are counted on the stored job separately from print attempts.
        assertEquals(1, job("V-6").reprints)
        // An unknown jobId gives NOT_FOUND rather than NOT_PRINTED.
        assertEquals("NOT_FOUND", a.call("printer.reprint", JSONObject().put("jobId", "V-0")).error.getString("reason"))
    }

    @Test fun cashDrawerOpensAndReportsItsState() {
        // The drawer starts closed after StandInDevice.reset, and the status then reads back what
        // open set.
        assertFalse(a.call("cashDrawer.getStatus").result.getBoolean("open"))
        assertTrue(a.call("cashDrawer.open").result.getBoolean("opened"))
        assertTrue(a.call("cashDrawer.getStatus").result.getBoolean("open"))
    }

    @Test fun customerDisplayShowsDigitsThenTextOnATextLcd() {
        // On the digit display the total gets two decimals, 12.5 becoming 12.50, and the display
        // receives INIT then WAKE before the digits.
        assertEquals("segment", a.call("customerDisplay.showTotal", JSONObject().put("total", 12.5)).result.getString("type"))
        assertEquals("digits 12.50", StandInDevice.lcd)
        assertEquals(listOf(Command.INIT, Command.WAKE), StandInDevice.lcdCommands)
        // Switching StandInDevice to a text LCD makes the same methods answer lcd instead of
        // segment and write text.
        StandInDevice.lcdDigits = false
        val r = a.call("customerDisplay.showPaid", JSONObject().put("total", 80).put("change", 20))
        assertEquals("lcd", r.result.getString("type"))
        // showPaid writes the change, 20 becoming 20.00, rather than the total of 80.
        assertEquals("text CAMBIO 20.00", StandInDevice.lcd)
        a.call("customerDisplay.showPromo", JSONObject().put("title", "2x1 en café"))
        assertEquals("text 2x1 en café", StandInDevice.lcd)
        a.call("customerDisplay.clear")
        assertEquals("", StandInDevice.lcd)
    }

    @Test fun adminPanelShowsStatusPrintsTheTestTicketAndOpensTheDrawer() {
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val status = admin.findViewById<TextView>(R.id.printerStatus)!!
        // The panel fills the status asynchronously; waitUntil polls until the leading bullet
        // shows it has loaded.
        waitUntil { status.text.startsWith("●") }
        assertTrue(status.text.toString(), "Papel: 58 mm · Cortador: sí\nModelo: PrinterX stand-in" in status.text)
        admin.findViewById<Button>(R.id.printTestButton)!!.performClick()
        // The cut is recorded after printTrans, so wait for it.
        waitUntil { "cut" in StandInDevice.lastJob() }
        // Read only once cut is present, so the list holds the whole test ticket.
        val printed = StandInDevice.lastJob()
        assertEquals("text[CENTER,bold,44] ACME CORP", printed.first())
        assertTrue(printed.toString(), "qr[6,M,CENTER] https://acme.example" in printed)
        admin.findViewById<Button>(R.id.openDrawerButton)!!.performClick()
        // Opening the drawer from the panel is also asynchronous, so the test waits for the flag
        // instead of asserting right after the click.
        waitUntil { StandInDevice.drawerOpen }
    }
}
