package mx.garrolix.kiosk.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConfigValidatorTest {

    @Test
    fun startUrlIsNormalizedToHttps() {
        // Sin esquema se asume HTTPS; host en minúsculas y sin el puerto por defecto.
        assertEquals(
            "https://pos.example.mx/caja?x=1",
            ConfigValidator.normalizeStartUrl("  POS.Example.mx:443/caja?x=1 "),
        )
        assertEquals("https://10.0.0.5:8443", ConfigValidator.normalizeStartUrl("https://10.0.0.5:8443"))
    }

    @Test
    fun startUrlRejectsAnythingButAValidHttpsAddress() {
        listOf("", "http://pos.example.mx", "ftp://pos.example.mx", "https://bad_host.mx",
            "https://pos.example.mx:70000", "https://pos example.mx", "https://*.example.mx")
            .forEach { assertNull(it, ConfigValidator.normalizeStartUrl(it)) }
    }

    @Test
    fun hostRulesSplitLinesIntoValidAndInvalid() {
        val r = ConfigValidator.hostRules("POS.example.mx\n\n *.example.mx \npos.example.mx\nhttps://x.mx\na..b\n*foo.mx")
        assertEquals(listOf("pos.example.mx", "*.example.mx"), r.valid)
        assertEquals(listOf("https://x.mx", "a..b", "*foo.mx"), r.invalid)
    }

    @Test
    fun originRulesAcceptOnlyHttpsOriginsInWebViewForm() {
        val r = ConfigValidator.originRules(
            "https://POS.example.mx/\nhttps://pos.example.mx:443\nhttps://*.example.mx\nhttps://caja.mx:8443\n" +
                "http://pos.example.mx\nhttps://pos.example.mx/venta\npos.example.mx",
        )
        assertEquals(listOf("https://pos.example.mx", "https://*.example.mx", "https://caja.mx:8443"), r.valid)
        assertEquals(listOf("http://pos.example.mx", "https://pos.example.mx/venta", "pos.example.mx"), r.invalid)
    }

    @Test
    fun hostOfDropsUserInfoAndPort() {
        assertEquals("pos.example.mx", ConfigValidator.hostOf("https://u:p@POS.example.mx:8443/a"))
        assertNull(ConfigValidator.hostOf("pos.example.mx"))
    }
}
