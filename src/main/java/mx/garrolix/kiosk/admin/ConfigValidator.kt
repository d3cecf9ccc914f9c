/*
 * Checks what the setup and admin forms type in: the start address (HTTPS only), the allowed
 * hosts and the bridge origins, one per line. The lists come back split into valid entries,
 * normalized and without repeats, and the invalid lines as typed, so the form can name them.
 */
package mx.garrolix.kiosk.admin

import mx.garrolix.kiosk.core.security.OriginPolicy

/** Validación de los campos de configuración. */
object ConfigValidator {

    /** Resultado de validar una lista: entradas válidas (normalizadas) e inválidas (tal cual). */
    class Rules(val valid: List<String>, val invalid: List<String>)

    private const val LABEL = "[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?"
    private const val HOST = "$LABEL(\\.$LABEL)*"
    private val HOST_RULE = Regex("(\\*\\.)?$HOST")
    private val ORIGIN_RULE = Regex("https://(\\*\\.)?$HOST(:\\d{1,5})?")
    private val START_AUTHORITY = Regex("$HOST(:\\d{1,5})?")

    /**
     * La dirección de inicio normalizada, o null si no es HTTPS válida. Sin esquema se asume
     * HTTPS: `POS.example.mx/caja` → `https://pos.example.mx/caja`; `http://…` → null.
     */
    fun normalizeStartUrl(text: String): String? {
        val t = text.trim()
        if (t.isEmpty() || t.any { it.isWhitespace() }) return null
        val url = if ("://" in t) t else "https://$t"
        if (!url.startsWith("https://", ignoreCase = true)) return null
        val rest = url.substring("https://".length)
        val end = rest.indexOfAny(charArrayOf('/', '?', '#', '\\')).let { if (it < 0) rest.length else it }
        if (!START_AUTHORITY.matches(rest.substring(0, end).lowercase())) return null
        val origin = OriginPolicy.originOf(url) ?: return null
        return origin + rest.substring(end)
    }

    /** Hosts permitidos, uno por línea: `pos.example.mx` o `*.example.mx`. */
    fun hostRules(text: String): Rules = rules(text) { line ->
        line.lowercase().takeIf { HOST_RULE.matches(it) }
    }

    /** Orígenes con acceso al hardware, uno por línea: `https://dominio[:puerto]`. */
    fun originRules(text: String): Rules = rules(text) { line ->
        line.lowercase().removeSuffix("/").takeIf { ORIGIN_RULE.matches(it) }?.let { OriginPolicy.originOf(it) }
    }

    /** El host de [url] en minúsculas, o null si no tiene. */
    fun hostOf(url: String): String? = OriginPolicy.hostOf(url)

    private fun rules(text: String, normalize: (String) -> String?): Rules {
        val valid = mutableListOf<String>()
        val invalid = mutableListOf<String>()
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val rule = normalize(line)
            if (rule == null) invalid += line else if (rule !in valid) valid += rule
        }
        return Rules(valid, invalid)
    }
}
