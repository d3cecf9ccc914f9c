/*
 * Fills in SetupActivity's form, presses save, then checks what reached ConfigRepository and which
 * activity follows. The success path shows how input is normalized: the host is lower-cased, the
 * name is trimmed, the allowed host and bridge origin are derived from the URL, and the PIN is
 * stored only as a hash. The failure path shows field-level validation stopping the save.
 */
package mx.garrolix.kiosk.admin

import android.os.Looper
import kotlinx.coroutines.runBlocking
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.core.config.ConfigRepository
import mx.garrolix.kiosk.core.security.PinHasher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** Trabajo 1: configuración inicial a través de SetupActivity. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    /**
     * Lazy, so each test builds its own activity on first use; JUnit creates a new instance of the
     * class for each test.
     */
    private val activity by lazy { Robolectric.buildActivity(SetupActivity::class.java).setup().get() }

    private fun type(id: Int, text: String) = activity.findViewById<TextInputEditText>(id)!!.setText(text)

    @Test
    fun savesConfigAndPinHashThenOpensTheBrowser() {
        type(R.id.urlInput, "https://POS.example.mx/caja")
        // Spaces around the name are dropped on save.
        type(R.id.nameInput, " Caja 1 ")
        type(R.id.pinInput, "2468")
        type(R.id.pin2Input, "2468")
        activity.findViewById<MaterialCheckBox>(R.id.grantHardware)!!.isChecked = true
        activity.findViewById<android.view.View>(R.id.saveButton)!!.performClick()

        // El guardado corre en una corrutina (DataStore y hash fuera del hilo principal).
        repeat(500) {
            // Polls up to 500 times at 10 ms, about five seconds in all, and idles the main looper
            // each time so the coroutine's result can be delivered to it.
            if (!activity.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }
        assertTrue(activity.isFinishing)

        // A new repository on the same application reads the stored data, showing the save was
        // persisted and not only kept in the activity.
        val config = runBlocking { ConfigRepository(RuntimeEnvironment.getApplication()).current() }
        assertEquals("https://pos.example.mx/caja", config.startUrl)
        assertEquals("Caja 1", config.deviceName)
        assertTrue(config.allowedHosts.contains("pos.example.mx"))
        // The bridge origin is scheme plus host, with no path.
        assertTrue(config.bridgeOrigins.contains("https://pos.example.mx"))
        assertTrue(PinHasher.verify("2468", config.pinHash))
        assertTrue(config.isProvisioned)

        // A successful save hands over to the browser.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun nonHttpsAddressIsShownOnItsField() {
        type(R.id.urlInput, "http://pos.example.mx")
        type(R.id.pinInput, "2468")
        type(R.id.pin2Input, "2468")
        activity.findViewById<android.view.View>(R.id.saveButton)!!.performClick()

        // Only the URL field shows an error; the matching four-digit PINs pass, and no activity
        // starts.
        assertEquals("Escriba una dirección HTTPS válida", activity.findViewById<TextInputLayout>(R.id.urlLayout)!!.error)
        assertNull(activity.findViewById<TextInputLayout>(R.id.pinLayout)!!.error)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
