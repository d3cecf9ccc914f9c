/*
 * Downloads a split-APK set for the com.zoho.assist.agent package from the kiosk's own HTTPS
 * server and keeps only the splits that fit this device. Each split is checked against the SHA-256
 * in the manifest, and the base is also checked against a pinned signing certificate before
 * everything is installed in one PackageInstaller session. descargar runs on the IO dispatcher: it
 * derives the origin with baseOf, fetches the manifest through get, picks splits with elegir,
 * writes the verified bytes to cache/zoho and passes the first file to verificarFirma. Its result
 * is meant for instalar, whose outcome arrives as a broadcast to UpdateReceiver.
 */
package mx.garrolix.kiosk.kiosk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.BuildConfig
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.log.AppLog
import org.json.JSONObject

/**
 * Instala Zoho Assist ELIGIENDO solo las piezas de esta tablet: base, CPU,
 * densidad e idiomas.
 *
 * Seguridad:
 *  - cada pieza cae con su SHA-256 propio, tomado del manifest del servidor;
 *  - la pieza BASE se revisa además como APK: paquete com.zoho.assist.agent y
 *    firma exactamente de Zoho (SHA-256 fijo en la app). Si no, no se instala.
 */
object ZohoInstaller {

    /**
     * Per-split download cap of 120 MiB (125,829,120 bytes), enforced inside get, while the
     * manifest gets a separate 256 KiB cap.
     */
    private const val MAX_BYTES = 120L * 1024 * 1024

    /**
     * Matched against the output of sha256, so it must stay lowercase hex with no separators.
     */
    const val ZOHO_CERT_SHA256 =
        "a9d6d0a2afdb15849b8cd31d51fe73b8e1b170baa570c2f8f2a3f8652829cbbd"

    /**
     * elegir only recognises tipo values "base", "abi", "dpi" and "lang". valor holds the ABI
     * name, density bucket or language code, and sha256 is compared verbatim with lowercase hex.
     */
    data class Pieza(val nombre: String, val tipo: String, val valor: String, val sha256: String)

    private const val PATH = "/descargas/zoho-assist/"

    internal fun baseOf(startUrl: String): String {
        val u = Uri.parse(startUrl)
        // Fails with IllegalArgumentException before any network request if the start URL is plain
        // HTTP or has no host.
        require(u.scheme?.lowercase() == "https" && !u.host.isNullOrBlank()) {
            "La URL principal no es HTTPS."
        }
        return "https://" + u.host + (if (u.port > 0) ":" + u.port else "")
    }

    /** Baja el manifest, elige las piezas para esta tablet y verifica todo. */
    @Suppress("BlockingMethodInCoroutine")
    suspend fun descargar(context: Context, config: KioskConfig): List<File> =
        withContext(Dispatchers.IO) {

            val servidor = baseOf(config.startUrl)
            val base = servidor + PATH

            val manifest = JSONObject(String(get("${base}manifest.json", 256 * 1024)))
            // Only the package field of the manifest is checked here; each split is checked by its
            // hash later.
            if (manifest.optString("paquete") != RemoteSupport.ZOHO_PACKAGE) {
                throw IllegalArgumentException("El manifiesto no es de Zoho Assist.")
            }
            // getString throws JSONException when nombre, tipo or sha256 is missing, but valor is
            // optional because the base split needs none.
            val todas = buildList {
                val arr = manifest.getJSONArray("archivos")
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(Pieza(o.getString("nombre"), o.getString("tipo"),
                        o.optString("valor"), o.getString("sha256")))
                }
            }

            val elegidas = elegir(context, todas)
            val dir = File(context.cacheDir, "zoho")
            // Wipes files from any earlier run so the directory holds only this batch.
            dir.deleteRecursively(); dir.mkdirs()

            // Splits download one after another and are buffered fully in memory. A hash mismatch
            // aborts the whole batch.
            val archivos = elegidas.map { p ->
                val bytes = get("$base${p.nombre}", MAX_BYTES)
                val hash = sha256(bytes)
                require(hash == p.sha256) {
                    "La pieza ${p.nombre} no coincide con su huella: no se instala."
                }
                // The file name doubles as the split name that instalar passes to openWrite.
                File(dir, p.nombre).apply { writeBytes(bytes) }
            }

            val version = manifest.optString("version")
            // first() is the base split because elegir always adds it before anything else.
            verificarFirma(context, archivos.first())
            AppLog.i("Zoho Assist $version: ${archivos.size} piezas descargadas y verificadas")
            archivos
        }

    /** Elige las piezas que sirven en esta tablet. */
    internal fun elegir(context: Context, todas: List<Pieza>): List<Pieza> {
        val elegidas = mutableListOf<Pieza>()
        // Throws NoSuchElementException when the manifest lists no base split, which stops the
        // download.
        elegidas.add(todas.first { it.tipo == "base" })

        // CPU: la primera ABI del procesador, en su orden de preferencia, que tenga pieza.
        val abis = Build.SUPPORTED_ABIS.map { it.lowercase() }
        // SUPPORTED_ABIS is in device preference order. For ["arm64-v8a","armeabi-v7a"] with only
        // an armeabi-v7a split, the second ABI is chosen; with no match, no ABI split is added.
        abis.firstNotNullOfOrNull { abi -> todas.firstOrNull { it.tipo == "abi" && it.valor.lowercase() == abi } }
            ?.let { elegidas.add(it) }

        // Densidad: la cubeta de la pantalla; si no hay pieza, xhdpi; si tampoco, ninguna.
        val dpi = context.resources.displayMetrics.densityDpi
        // Each threshold is the upper bound of a density bucket, so 280 dpi gives xhdpi and
        // exactly 213 gives tvdpi.
        val candidata = when {
            dpi <= 120 -> "ldpi"
            dpi <= 160 -> "mdpi"
            dpi <= 213 -> "tvdpi"
            dpi <= 240 -> "hdpi"
            dpi <= 320 -> "xhdpi"
            dpi <= 480 -> "xxhdpi"
            else -> "xxxhdpi"
        }
        // add returns a non-null Boolean, so the xhdpi fallback runs only when no split matches
        // the candidate bucket.
        todas.firstOrNull { it.tipo == "dpi" && it.valor == candidata }
            ?.let { elegidas.add(it) }
            ?: todas.firstOrNull { it.tipo == "dpi" && it.valor == "xhdpi" }
                ?.let { elegidas.add(it) }

        // Idiomas: español e inglés bastan.
        elegidas.addAll(todas.filter { it.tipo == "lang" && it.valor in setOf("es", "en") })

        return elegidas
    }

    /** La base debe ser Zoho y venir firmada con la llave oficial de Zoho. */
    internal fun verificarFirma(context: Context, base: File) {
        // API 28 introduced signingInfo. Older releases only expose the deprecated signatures
        // array.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // Parses the downloaded file without installing it and returns null when it is not a
        // readable APK.
        val info = context.packageManager.getPackageArchiveInfo(base.absolutePath, flags)
            ?: throw IllegalStateException("La pieza base no es una app válida.")
        require(info.packageName == RemoteSupport.ZOHO_PACKAGE) {
            "La app descargada no es Zoho Assist (${info.packageName})."
        }
        val certificados = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners ?: emptyArray() else
            @Suppress("DEPRECATION") (info.signatures ?: emptyArray())
        // Hashes the encoded bytes of each signer certificate. It is enough for any one of them to
        // match the pinned value.
        val huellas = certificados.map { sha256(it.toByteArray()) }
        require(ZOHO_CERT_SHA256 in huellas) {
            "La app descargada NO está firmada por Zoho: no se instala."
        }
    }

    /** Instala las piezas vía PackageInstaller; el resultado llega a UpdateReceiver. */
    fun instalar(context: Context, archivos: List<File>) {
        val installer = context.packageManager.packageInstaller
        // All splits go into one full-install session. The declared package name lets the
        // installer reject a mismatched APK.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(RemoteSupport.ZOHO_PACKAGE) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            archivos.forEach { f ->
                session.openWrite(f.name, 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
            }
            // On Android 12 and later the callback must be mutable so the system can add the
            // install status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using sessionId as the request code keeps pending intents from separate sessions
            // apart under FLAG_UPDATE_CURRENT.
            val sender = PendingIntent.getBroadcast(
                context, sessionId, Intent(context, UpdateReceiver::class.java), flags
            ).intentSender
            // commit is asynchronous, so this method returns before the install finishes.
            session.commit(sender)
        }
        AppLog.i("Instalación de Zoho Assist enviada a Android (sesión $sessionId, ${archivos.size} piezas)")
    }

    /** Liga de registro: abre Zoho directamente si puede; si no, el visor del sistema. */
    fun intentRegistro(context: Context, liga: String): Intent {
        // Restricting to the package makes resolveActivity return null when that app is absent or
        // cannot handle the link. In that case the generic view intent is returned instead.
        val directo = Intent(Intent.ACTION_VIEW, Uri.parse(liga))
            .setPackage(RemoteSupport.ZOHO_PACKAGE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return if (directo.resolveActivity(context.packageManager) != null) directo
        else Intent(Intent.ACTION_VIEW, Uri.parse(liga))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .also { AppLog.w("Zoho no abre la liga directo; se intenta con el visor del sistema") }
    }

    /**
     * Produces 64 lowercase hex characters, two per byte.
     */
    internal fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256")
        .digest(b).joinToString("") { "%02x".format(it) }

    internal fun get(url: String, max: Long): ByteArray {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 90_000
            setRequestProperty("User-Agent", "SampleAgent/${BuildConfig.VERSION_NAME}")
        }
        try {
            // Reading responseCode performs the request, and any non-200 status throws
            // IllegalStateException.
            check(c.responseCode == 200) {
                "El servidor respondió ${c.responseCode} al bajar ${url.substringAfterLast('/')}."
            }
            // c.url reflects any redirect that was followed, so the final location must still be
            // HTTPS.
            check(c.url.protocol == "https") { "Se rechazó una descarga sin HTTPS." }
            return c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(65536); var total = 0L; var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    // The size check runs before each write. A body of exactly max bytes passes,
                    // and one more byte throws.
                    total += n; check(total <= max) { "El archivo es demasiado grande." }
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } finally { c.disconnect() }
    }
}
