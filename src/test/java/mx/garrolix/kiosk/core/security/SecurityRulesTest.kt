/*
 * Unit tests of OriginPolicy and PinHasher that need no Android runtime. One policy mixes an exact
 * host, a wildcard host and three bridge origins written in uneven forms. The tests show how those
 * entries are normalized and matched.
 */
package mx.garrolix.kiosk.core.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reglas de OriginPolicy y PinHasher. */
class SecurityRulesTest {

    /**
     * The first bridge origin is written with an upper-case host, the default port and a trailing
     * slash; bridgeOriginRules shows it reduced to scheme and host.
     */
    private val policy = OriginPolicy(
        listOf("pos.example.mx", "*.tienda.mx"),
        listOf("https://POS.example.mx:443/", "https://*.tienda.mx", "https://caja.mx:8443"),
    )

    @Test
    fun originOfMatchesWebViewSourceOrigin() {
        // The host is lower-cased, the default port 443 is removed, and path, query and fragment
        // are dropped; a non-default port and the http scheme are kept.
        assertEquals("https://pos.example.mx", OriginPolicy.originOf("https://POS.example.mx:443/a?b#c"))
        assertEquals("http://10.0.0.5:8080", OriginPolicy.originOf("http://10.0.0.5:8080/x"))
        // Schemes without a network origin give null.
        assertNull(OriginPolicy.originOf("about:blank"))
        assertNull(OriginPolicy.originOf("file:///sdcard/x.html"))
    }

    @Test
    fun navigationOnlyToAllowedHostsOverHttps() {
        assertTrue(policy.isNavigationAllowed("https://pos.example.mx/venta"))
        assertTrue(policy.isNavigationAllowed("https://sucursal.tienda.mx/"))
        // "*." cubre subdominios, no el dominio solo (como las reglas de WebView).
        assertFalse(policy.isNavigationAllowed("https://tienda.mx/"))
        assertFalse(policy.isNavigationAllowed("http://pos.example.mx/"))
        // A host that only starts with an allowed name is refused.
        assertFalse(policy.isNavigationAllowed("https://pos.example.mx.evil.mx/"))
        // The text before @ is user info, so the real host here is not the allowed one and
        // navigation is refused.
        assertFalse(policy.isNavigationAllowed("https://pos.example.mx@evil.mx/"))
        // A backslash before @ must not make the allowed name count as the host.
        assertFalse(policy.isNavigationAllowed("https://evil.mx\\@pos.example.mx/"))
    }

    @Test
    fun bridgeOriginsMatchSchemeHostAndPort() {
        // The rules are kept as a set of normalized strings; the explicit 8443 port stays.
        assertEquals(setOf("https://pos.example.mx", "https://*.tienda.mx", "https://caja.mx:8443"), policy.bridgeOriginRules)
        assertTrue(policy.isBridgeOriginAllowed("https://pos.example.mx"))
        assertTrue(policy.isBridgeOriginAllowed("https://a.tienda.mx"))
        assertTrue(policy.isBridgeOriginAllowed("https://caja.mx:8443"))
        // Ports must match: caja.mx on the default port is not caja.mx:8443.
        assertFalse(policy.isBridgeOriginAllowed("https://caja.mx"))
        assertFalse(policy.isBridgeOriginAllowed("http://pos.example.mx"))
        // The literal "null" origin is refused.
        assertFalse(policy.isBridgeOriginAllowed("null"))
    }

    @Test
    fun pinFormatIsFourToTwelveDigits() {
        assertTrue(PinHasher.isValidFormat("1234"))
        assertTrue(PinHasher.isValidFormat("123456789012"))
        // A PIN that is too short, too long, or contains a letter or a space fails the format
        // check.
        listOf("", "123", "1234567890123", "12a4", "12 4").forEach { assertFalse(it, PinHasher.isValidFormat(it)) }
    }

    @Test
    fun hashIsSaltedAndVerifiesOnlyTheSamePin() {
        val h = PinHasher.hash("2468")
        // Two hashes of the same PIN differ, so each hash carries its own salt.
        assertNotEquals(h, PinHasher.hash("2468"))
        assertFalse(h.contains("2468"))
        assertTrue(PinHasher.verify("2468", h))
        assertFalse(PinHasher.verify("2469", h))
    }

    @Test
    fun malformedOrTamperedHashNeverVerifies() {
        val h = PinHasher.hash("2468")
        // Changes only the last character, keeping the hash's length and shape while breaking its
        // value.
        val tampered = h.dropLast(1) + if (h.last() == '0') '1' else '0'
        listOf("", "2468", "pbkdf2-sha1\$x\$00\$00", tampered).forEach { assertFalse(it, PinHasher.verify("2468", it)) }
    }
}
