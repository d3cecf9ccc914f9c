package mx.garrolix.kiosk.kiosk

import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** Firmantes de una app tal como los da PackageManager (Robolectric no lee firmas de APK). */
fun signedBy(hex: String): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java)
    .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(hex))) }

/**
 * El servidor HTTPS del POS en 127.0.0.1: sirve [files] por ruta, con un certificado que keytool
 * genera para la prueba y en el que confían las conexiones HTTPS mientras el servidor vive.
 */
class LocalHttps : Closeable {
    /**
     * Concurrent because the server's handler threads read it while the test thread fills it; keys
     * are exact request paths such as "/venta".
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    private val server: HttpsServer
    /**
     * Read before init replaces it, so close can undo the swap.
     */
    private val previous = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        val store = File(Files.createTempDirectory("pos").toFile(), "pos.p12")
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", PASS, "-alias", "pos", "-keyalg", "RSA", "-validity", "1",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
        ).redirectErrorStream(true).start()
        // keytool's output is drained before waitFor so it cannot block on a full pipe; a nonzero
        // exit stops construction.
        keytool.inputStream.readBytes()
        check(keytool.waitFor() == 0) { "keytool falló" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null,
            )
        }
        // Port 0 lets the system pick a free port, which base reads back from server.address.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // Lookup uses only the URI path, so query strings are ignored; an unknown path gets
            // 404 with length -1, meaning no body.
            createContext("/") { ex ->
                val body = files[ex.requestURI.path]
                if (body == null) ex.sendResponseHeaders(404, -1)
                else {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                ex.close()
            }
            start()
        }
        // From here until close, every HttpsURLConnection in the JVM trusts only this server's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }

    /** `https://127.0.0.1:<puerto>` */
    val base = "https://127.0.0.1:${server.address.port}"

    override fun close() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(previous)
    }

    private companion object { const val PASS = "secreto" }
}
