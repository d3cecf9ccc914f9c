/*
 * Sends malformed or disallowed messages straight to the bridge that BrowserActivity creates, and
 * reads the error code from the single reply. Each case breaks one check, and the last test
 * exercises the per-second message budget.
 */
package mx.garrolix.kiosk.bridge

import mx.garrolix.kiosk.browser.deliver
import mx.garrolix.kiosk.browser.launchBrowser
import mx.garrolix.kiosk.browser.provision
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Los controles de cada mensaje del puente, sobre el puente que monta BrowserActivity. */
@RunWith(RobolectricTestRunner::class)
class HardwareBridgeChecksTest {

    /**
     * single() requires exactly one reply per message; the code is read from its error object.
     */
    private fun HardwareBridge.error(data: String, mainFrame: Boolean = true): JSONObject =
        deliver(data, mainFrame = mainFrame).messages.single().getJSONObject("error")

    @Test fun eachCheckRefusesItsCase() {
        provision()
        val bridge = launchBrowser().bridge!!
        val hello = """{"v":1,"id":"a","method":"bridge.hello"}"""
        // A valid hello still fails when it comes from a subframe.
        assertEquals("FRAME_DENIED", bridge.error(hello, mainFrame = false).getString("code"))
        // A body of 524,289 characters is refused as INVALID_MESSAGE.
        assertEquals("INVALID_MESSAGE", bridge.error("x".repeat(524_289)).getString("code"))
        assertEquals("INVALID_MESSAGE", bridge.error("""{"v":1,"id":"a"}""").getString("code"))
        assertEquals("UNSUPPORTED_VERSION", bridge.error("""{"v":2,"id":"a","method":"bridge.hello"}""").getString("code"))
        assertEquals("UNKNOWN_METHOD", bridge.error("""{"v":1,"id":"a","method":"caja.abrir"}""").getString("code"))
    }

    @Test fun thirtyFirstMessageInOneSecondIsRateLimited() {
        provision()
        val bridge = launchBrowser().bridge!!
        // "{}" lacks every field, so each of the first 30 messages gets INVALID_MESSAGE; they
        // still count toward the limit, and the 31st is refused as RATE_LIMITED instead.
        repeat(30) { assertEquals("INVALID_MESSAGE", bridge.error("{}").getString("code")) }
        assertEquals("RATE_LIMITED", bridge.error("{}").getString("code"))
    }
}
