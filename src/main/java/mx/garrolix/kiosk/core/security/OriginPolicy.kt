/*
 * Decides which addresses the kiosk may open and which page origins may use the hardware bridge.
 * Both lists come from the stored config, already checked by ConfigValidator or built by setup.
 * Hosts match exactly, or as subdomains through a leading "*." (which, like WebView's own origin
 * rules, does not match the bare domain). Origins are compared in WebView's sourceOrigin form,
 * scheme://host[:port] with the port only when it is not the scheme's default.
 */
package mx.garrolix.kiosk.core.security

/**
 * Política de orígenes: navegación solo por HTTPS a [allowedHosts]; puente de hardware solo
 * para los orígenes de [bridgeOrigins] (`https://pos.example.mx`, o con comodín
 * `*.example.mx` tras el esquema).
 */
class OriginPolicy(allowedHosts: List<String>, bridgeOrigins: List<String>) {

    private val hosts = allowedHosts.map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /** Reglas de origen para `WebViewCompat.addWebMessageListener`, ya normalizadas. */
    val bridgeOriginRules: Set<String> = bridgeOrigins.mapNotNull { originOf(it) }.toSet()

    private val bridgeRules = bridgeOriginRules.mapNotNull { parts(it) }

    /** ¿Se permite navegar a [url]? Solo HTTPS y con host en la lista permitida. */
    fun isNavigationAllowed(url: String): Boolean {
        val p = parts(url) ?: return false
        return p.scheme == "https" && hosts.any { hostMatches(it, p.host) }
    }

    /** ¿El origen [origin] (el sourceOrigin de WebView) puede usar el puente? */
    fun isBridgeOriginAllowed(origin: String): Boolean {
        val p = parts(origin) ?: return false
        return bridgeRules.any { r -> r.scheme == p.scheme && r.port == p.port && hostMatches(r.host, p.host) }
    }

    companion object {
        /**
         * El origen de [url] tal como lo informa WebView: `https://POS.example.mx:443/a?b` →
         * `https://pos.example.mx`. Null si la dirección no tiene esquema y host.
         */
        fun originOf(url: String): String? {
            val p = parts(url) ?: return null
            return if (p.port == defaultPort(p.scheme)) "${p.scheme}://${p.host}"
            else "${p.scheme}://${p.host}:${p.port}"
        }

        /** El host de [url] en minúsculas, o null si la dirección no tiene esquema y host. */
        fun hostOf(url: String): String? = parts(url)?.host

        private class Parts(val scheme: String, val host: String, val port: Int)

        // The authority ends at the first "/", "?", "#" or "\" (browsers read "\" as "/"), and
        // user info before "@" is not part of the host.
        private fun parts(text: String): Parts? {
            val s = text.trim()
            val sep = s.indexOf("://")
            if (sep <= 0) return null
            val scheme = s.substring(0, sep).lowercase()
            if (!scheme[0].isLetter() || !scheme.all { it.isLetterOrDigit() || it in "+-." }) return null
            val rest = s.substring(sep + 3)
            val end = rest.indexOfAny(charArrayOf('/', '?', '#', '\\')).let { if (it < 0) rest.length else it }
            val authority = rest.substring(0, end).substringAfterLast('@')
            // An IPv6 literal keeps its brackets and colons; only a colon after "]" starts a port.
            val colon = if (authority.startsWith("[")) {
                authority.indexOf("]:").let { if (it < 0) -1 else it + 1 }
            } else authority.lastIndexOf(':')
            val host = (if (colon < 0) authority else authority.substring(0, colon)).lowercase()
            if (host.isEmpty()) return null
            val port = if (colon < 0) defaultPort(scheme)
            else authority.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            return Parts(scheme, host, port)
        }

        private fun defaultPort(scheme: String): Int = when (scheme) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }

        private fun hostMatches(rule: String, host: String): Boolean =
            if (rule.startsWith("*.")) host.endsWith(rule.substring(1)) && host.length > rule.length - 1
            else host == rule
    }
}
