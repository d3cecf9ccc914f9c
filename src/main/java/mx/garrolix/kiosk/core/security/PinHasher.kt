/*
 * Hashes the admin PIN with PBKDF2 and a random salt, so the stored config never holds the PIN.
 * The stored string carries everything verify needs: "pbkdf2-sha1$iterations$salt$hash" (hex).
 * HMAC-SHA1 is the PBKDF2 variant that Android offers on every API level this app supports
 * (PBKDF2WithHmacSHA256 arrived in API 26). Hashing is slow on purpose: callers run it off the
 * main thread.
 */
package mx.garrolix.kiosk.core.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Hash y verificación del PIN de administrador. */
object PinHasher {
    private const val SCHEME = "pbkdf2-sha1"
    private const val ALGORITHM = "PBKDF2WithHmacSHA1"
    private const val ITERATIONS = 100_000
    private const val SALT_BYTES = 16
    private const val KEY_BITS = 256

    /** De 4 a 12 dígitos (0-9). */
    fun isValidFormat(pin: String): Boolean = pin.length in 4..12 && pin.all { it in '0'..'9' }

    /** Hash con sal aleatoria nueva; dos llamadas con el mismo PIN dan textos distintos. */
    fun hash(pin: String): String {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        return "$SCHEME\$$ITERATIONS\$${salt.toHex()}\$${derive(pin, salt, ITERATIONS, KEY_BITS).toHex()}"
    }

    /** ¿[pin] corresponde a [hash]? Un hash vacío o mal formado nunca verifica. */
    fun verify(pin: String, hash: String): Boolean {
        val parts = hash.split('$')
        if (parts.size != 4 || parts[0] != SCHEME) return false
        val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return false
        val salt = parts[2].fromHex() ?: return false
        val expected = parts[3].fromHex()?.takeIf { it.isNotEmpty() } ?: return false
        // MessageDigest.isEqual compares in constant time.
        return MessageDigest.isEqual(derive(pin, salt, iterations, expected.size * 8), expected)
    }

    private fun derive(pin: String, salt: ByteArray, iterations: Int, bits: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, bits)
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.fromHex(): ByteArray? {
        if (length % 2 != 0 || isEmpty()) return null
        val out = ByteArray(length / 2)
        for (i in out.indices) out[i] = substring(i * 2, i * 2 + 2).toIntOrNull(16)?.toByte() ?: return null
        return out
    }
}
