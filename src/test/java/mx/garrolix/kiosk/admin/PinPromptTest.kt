/*
 * Drives the PIN dialog that BrowserActivity's admin button opens, using the shared enterPin
 * helper, against the process-wide guard in ServiceLocator. A wrong PIN must leave the dialog
 * showing with an error and start nothing. Five wrong PINs must replace the prompt with a lock
 * message until 30 s of looper time pass; after that the right PIN opens AdminActivity.
 */
package mx.garrolix.kiosk.admin

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import mx.garrolix.kiosk.R
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.browser.BrowserActivity
import mx.garrolix.kiosk.browser.launchBrowser
import mx.garrolix.kiosk.browser.provision
import mx.garrolix.kiosk.browser.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** El diálogo de PIN que se muestra: teclea [pin], pulsa Entrar y espera la verificación. */
internal fun enterPin(pin: String): AlertDialog {
    // Idling first lets the click's posted work show the dialog before the helper looks it up.
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val layout = dialog.findViewById<TextInputLayout>(R.id.pinLayout)!!
    dialog.findViewById<EditText>(R.id.pinInput)!!.setText(pin)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Waits for one of the two outcomes of verification: an error on the field for a wrong PIN, or
    // the dialog closing when the PIN is accepted.
    waitUntil { layout.error != null || !dialog.isShowing }
    return dialog
}

/** Trabajo 4: PinPrompt ante el botón de administración (PinGuard vive lo que el proceso). */
@RunWith(RobolectricTestRunner::class)
class PinPromptTest {

    /**
     * The guard outlives each test, so a success call resets any failure count left by earlier
     * tests.
     */
    @Before fun freshGuard() = ServiceLocator.pinGuard.onSuccess()

    private fun openPrompt(): BrowserActivity = launchBrowser().also {
        it.findViewById<android.view.View>(R.id.adminButton)!!.performClick()
    }

    @Test fun wrongPinShowsTheErrorAndOpensNothing() {
        provision()
        val a = openPrompt()
        val dialog = enterPin("1111")
        assertTrue(dialog.isShowing)
        assertEquals("PIN incorrecto", dialog.findViewById<TextInputLayout>(R.id.pinLayout)!!.error)
        // After a failure the field is emptied, so the next attempt starts blank.
        assertEquals("", dialog.findViewById<EditText>(R.id.pinInput)!!.text.toString())
        // peek leaves the queue intact; null means no activity was started.
        assertNull(shadowOf(a).peekNextStartedActivityForResult())
    }

    @Test fun fifthFailureLocksThePromptUntilTheLockEnds() {
        provision()
        val a = openPrompt()
        repeat(5) { enterPin("1111") }
        val locked = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(locked.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Demasiados intentos"))
        locked.dismiss()
        a.findViewById<android.view.View>(R.id.adminButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // While the lock lasts, the latest dialog has no pinInput, so the admin button shows the
        // lock message instead of a prompt.
        assertNull((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.pinInput))
        // 30 s matches the first lock length asserted in PinGuardTest; idleFor advances the clock
        // the guard reads, so no real waiting happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        a.findViewById<android.view.View>(R.id.adminButton)!!.performClick()
        // 2468 is the PIN that provision stores, so this attempt succeeds now that the lock has
        // run out.
        enterPin("2468")
        assertEquals(AdminActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
    }
}
