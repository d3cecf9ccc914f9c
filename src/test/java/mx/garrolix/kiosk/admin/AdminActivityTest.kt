package mx.garrolix.kiosk.admin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import kotlinx.coroutines.runBlocking
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.browser.START
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.security.PinHasher
import mx.garrolix.kiosk.hardware.HardwareSettings
import mx.garrolix.kiosk.hardware.restartServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Trabajo 6: el panel de administración, abierto como lo abre BrowserActivity. */
@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config get() = runBlocking { ServiceLocator.config.current() }

    @Before fun provisioned() {
        restartServices()
        ServiceLocator.kioskSuspended = false
        ServiceLocator.pinGuard.onSuccess()
        provision()
    }

    /** La config guardada y el ancho de papel aplicado duran lo que el proceso: se dejan como estaban. */
    @After fun restore() {
        provision()
        ServiceLocator.applyHardwareSettings(KioskConfig())
    }

    private fun open(): AdminActivity =
        Robolectric.buildActivity(AdminActivity::class.java, Intent(app, AdminActivity::class.java)).setup().get()
            .also { a -> waitUntil { a.text(R.id.urlInput).isNotEmpty() } }

    private fun AdminActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun AdminActivity.type(id: Int, s: String) = findViewById<EditText>(id)!!.setText(s)
    private fun AdminActivity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun AdminActivity.error(id: Int) = findViewById<TextInputLayout>(id)!!.error?.toString()

    @Test fun formLoadsAndSavesThroughSaveConfig() {
        val a = open()
        assertEquals(START, a.text(R.id.urlInput))
        assertEquals("Caja 1", a.text(R.id.nameInput))
        a.type(R.id.urlInput, "caja.example.mx/inicio")
        a.type(R.id.nameInput, "Caja 2 ")
        a.type(R.id.reloadInput, "15")
        a.click(R.id.paper80)
        a.click(R.id.saveButton)
        waitUntil { a.isFinishing }
        assertEquals(AdminActivity.RESULT_CONFIG_CHANGED, shadowOf(a).resultCode)
        val c = config
        assertEquals("https://caja.example.mx/inicio", c.startUrl)
        assertEquals(listOf("pos.example.mx", "caja.example.mx"), c.allowedHosts)
        assertEquals("Caja 2", c.deviceName)
        assertEquals(15, c.autoReloadMinutes)
        assertEquals(80, c.paperWidthMm)
        assertEquals(80, HardwareSettings.paperWidthMm)
        assertTrue(c.isProvisioned)
    }

    @Test fun invalidHostAndReloadAreShownOnTheirFieldsAndNothingIsSaved() {
        val before = config
        val a = open()
        a.type(R.id.hostsInput, "pos.example.mx\nmal host")
        a.type(R.id.reloadInput, "1441")
        a.click(R.id.saveButton)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No válidos: mal host", a.error(R.id.hostsLayout))
        assertEquals("Entre 0 y 1440", a.error(R.id.reloadLayout))
        assertEquals(null, a.error(R.id.urlLayout))
        assertFalse(a.isFinishing)
        assertEquals(before, config)
    }

    @Test fun changedPinIsStoredAndThenOpensThePrompt() {
        val a = open()
        a.click(R.id.changePinButton)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun submit(pin: String, pin2: String) {
            dialog.findViewById<EditText>(R.id.pinInput)!!.setText(pin)
            dialog.findViewById<EditText>(R.id.pin2Input)!!.setText(pin2)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        submit("1357", "1358")
        assertEquals("Los PIN no coinciden", dialog.findViewById<TextInputLayout>(R.id.pin2Layout)!!.error)
        assertTrue(PinHasher.verify("2468", config.pinHash))
        submit("1357", "1357")
        waitUntil { !dialog.isShowing }
        assertEquals(AdminActivity.RESULT_CONFIG_CHANGED, shadowOf(a).resultCode)
        val hash = config.pinHash
        assertTrue(PinHasher.verify("1357", hash))
        var opened = false
        PinPrompt.show(a, hash) { opened = true }
        enterPin("1357")
        assertTrue(opened)
    }

    @Test fun suspendThenResumeKiosk() {
        val a = open()
        a.click(R.id.exitKioskButton)
        assertTrue(ServiceLocator.kioskSuspended)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertEquals(AdminActivity.RESULT_CONFIG_CHANGED, shadowOf(a).resultCode)
        val b = open()
        assertTrue(b.text(R.id.kioskStatus).contains("Quiosco suspendido"))
        assertEquals("Reanudar modo quiosco", b.text(R.id.exitKioskButton))
        b.click(R.id.exitKioskButton)
        assertFalse(ServiceLocator.kioskSuspended)
        assertTrue(b.isFinishing)
        assertEquals(AdminActivity.RESULT_CONFIG_CHANGED, shadowOf(b).resultCode)
    }

    @Test fun homeAliasButtonTogglesTheAliasComponent() {
        val alias = ComponentName(app.packageName, "mx.garrolix.kiosk.HomeAlias")
        val a = open()
        a.click(R.id.homeAliasButton)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertTrue(a.text(R.id.kioskStatus).contains("app de inicio: sí"))
        a.click(R.id.homeAliasButton)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertEquals("Ofrecer como app de inicio (launcher)", a.text(R.id.homeAliasButton))
    }

    @Test fun statusWithoutPrinterHardwareSummaryAndIdleClose() {
        val a = open()
        assertTrue(a.text(R.id.printerStatus).contains("no tiene una impresora soportada"))
        assertFalse(a.findViewById<Button>(R.id.printTestButton)!!.isEnabled)
        assertFalse(a.findViewById<Button>(R.id.openDrawerButton)!!.isEnabled)
        waitUntil { a.text(R.id.hardwareSummary).isNotEmpty() }
        val summary = a.text(R.id.hardwareSummary)
        assertTrue(summary, summary.contains("proveedor: generic-android"))
        assertTrue(summary, summary.contains("\n? ") || summary.contains("\n○ "))

        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMinutes(2))
        a.onUserInteraction()
        looper.idleFor(Duration.ofMinutes(2))
        assertFalse(a.isFinishing)
        looper.idleFor(Duration.ofMinutes(1))
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
