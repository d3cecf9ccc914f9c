/*
 * Checks whether the kiosk's own HTTPS origin publishes a newer version, downloads that APK into
 * the app's private cache, verifies it and hands it to the system installer. The calls run in
 * order: check turns the start URL into a base and returns an Update or null, download fetches and
 * verifies the APK, and install commits it with the result sent to UpdateReceiver. canInstall and
 * unknownSourcesIntent guard that last step when the app is not device owner. Every network read
 * goes through get, which caps the size and refuses a final response that is not HTTPS.
 */
package mx.garrolix.kiosk.kiosk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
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

/**
 * Actualiza la app DESDE el mismo servidor de la URL principal.
 *
 * Publicación:
 *   {base}/descargas/ISTC-Kiosk-Browser.version   -> "1.2.3"
 *   {base}/descargas/ISTC-Kiosk-Browser.apk
 *
 * Seguridad — por qué confiar en la descarga:
 *  1. Solo se busca sobre la MISMA base de la URL principal (host y
 *     puerto), y solo por HTTPS.
 *  2. La APK queda en cacheDir (privado de la app) y se verifica:
 *     nombre de paquete == el nuestro, versionCode mayor, y firma
 *     (SHA-256 de los signers) idéntica a la instalada.
 */
object AppUpdater {

    /** 80 MB: tope de tamaño para la descarga de la APK. */
    private const val MAX_BYTES = 80L * 1024 * 1024

    /**
     * Both paths are appended to the base from baseOf, so the version file and the APK always come
     * from the same host and port as the start page.
     */
    private const val VERSION_PATH = "/descargas/ISTC-Kiosk-Browser.version"
    private const val APK_PATH = "/descargas/ISTC-Kiosk-Browser.apk"

    data class Update(val version: String, val apkUrl: String)

    /** Versión instalada, sin el sufijo de depuración. */
    fun currentVersion(): String = BuildConfig.VERSION_NAME.substringBefore("-")

    /** scheme+host+puerto de la página principal, solo si es HTTPS. */
    internal fun baseOf(startUrl: String): String? {
        /**
         * Any exception while parsing yields null, which check treats the same as a non-HTTPS URL.
         */
        val u = runCatching { Uri.parse(startUrl) }.getOrNull() ?: return null
        if (u.scheme?.lowercase() != "https" || u.host.isNullOrBlank()) return null
        return "https://" + u.host + (if (u.port > 0) ":" + u.port else "")
    }

    /** Null = ya estás al día. Excepción = el servidor no responde/bien. */
    suspend fun check(config: KioskConfig): Update? = withContext(Dispatchers.IO) {
        // This throws rather than returning null, so a bad start URL shows as a failure and not as
        // "up to date".
        val base = baseOf(config.startUrl)
            ?: throw IllegalStateException(
                "La URL principal no es HTTPS: no se buscan actualizaciones.")
        // The body is capped at 1024 bytes and trimmed so a trailing newline does not break the
        // regex.
        val remote = String(get("$base$VERSION_PATH", 1024), Charsets.UTF_8).trim()
        check(remote.matches(Regex("""\d+(\.\d+){1,3}"""))) {
            "El servidor no publicó una versión válida."
        }
        // currentVersion drops everything after the first '-', so "1.2.3-debug" is compared as
        // 1.2.3.
        if (compare(remote, currentVersion()) > 0) Update(remote, "$base$APK_PATH") else null
    }

    /** >0 si a es más nueva que b (1.2.10 > 1.2.9). */
    fun compare(a: String, b: String): Int {
        // A non-numeric part counts as 0.
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0". For 1.2.10 against
        // 1.2.9, the third parts compare 10 with 9 and the result is positive.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /** Descarga y VERIFICA. Devuelve el archivo listo para instalar. */
    suspend fun download(context: Context, update: Update): File =
        withContext(Dispatchers.IO) {
            // The folder is emptied before each download, so only the newest APK stays on disk.
            val dir = File(context.cacheDir, "actualizacion").apply {
                mkdirs()
                // Sin acumular APKs viejas.
                listFiles()?.forEach { it.delete() }
            }
            val apk = File(dir, "ISTC-Kiosk-Browser-${update.version}.apk")
            // The whole body is held in memory, up to MAX_BYTES, before it is written.
            apk.writeBytes(get(update.apkUrl, MAX_BYTES))
            // A non-null reason deletes the file and becomes the exception message, so a rejected
            // APK never reaches install.
            verify(context, apk)?.let {
                apk.delete()
                throw IllegalStateException(it)
            }
            AppLog.i(
                "Actualización ${update.version} descargada y verificada " +
                    "(${apk.length() / 1024} KB)"
            )
            apk
        }

    /** Null = la APK es confiable. Si no, el motivo. */
    fun verify(context: Context, apk: File): String? {
        val pm = context.packageManager
        // API 28+ reads signing certificates, and older versions read the deprecated signatures
        // field. The same flags are used for both packages so their sets can be compared.
        val flags = if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: return "El archivo descargado no es una APK válida."
        if (archive.packageName != context.packageName) {
            return "La APK es de otra app (${archive.packageName})."
        }
        val newer = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode
        else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // Equal codes are rejected too. This versionCode check is separate from the versionName
        // check in check, so both numbers must rise.
        if (newer <= BuildConfig.VERSION_CODE) {
            return "La APK no es más nueva que la instalada."
        }
        val installed = pm.getPackageInfo(context.packageName, flags)
        val archiveSigners = signatures(archive)
        // An empty signer set is refused even if the installed set is also empty. Set equality
        // ignores order but needs every signer to match.
        if (archiveSigners.isEmpty() || archiveSigners != signatures(installed)) {
            return "La APK no está firmada con la misma llave que la " +
                "instalada: no se instala."
        }
        return null
    }

    private fun signatures(pi: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= 28) {
            pi.signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            pi.signatures?.toList().orEmpty()
        }
        return sigs.map {
            // Each signer becomes a 64-character lowercase hex SHA-256 of its bytes.
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }.toSet()
    }

    /** Instalar desde fuente desconocida: solo hace falta si NO es dueño. */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < 26 ||
            KioskController.isDeviceOwner(context) ||
            context.packageManager.canRequestPackageInstalls()

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an Activity.
     */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Instala vía PackageInstaller: en Android 12+ pide hacerlo sin
     * acción del usuario; el resultado llega a UpdateReceiver.
     */
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(context.packageName)
            if (Build.VERSION.SDK_INT >= 31) {
                // Below API 31 this flag is not set, so the system may still ask the user to
                // confirm.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        // The APK is streamed into the session as "base.apk". fsync flushes the data before the
        // session is committed.
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // The session id serves as the request code, so each session gets its own
            // PendingIntent. FLAG_MUTABLE on API 31+ lets the installer add its status extras.
            val pending = PendingIntent.getBroadcast(
                context, sessionId,
                Intent(context, UpdateReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            )
            session.commit(pending.intentSender)
        }
        // This is logged once commit returns. The outcome arrives later, on its own, at
        // UpdateReceiver.
        AppLog.i("Instalación de la actualización enviada a Android (sesión $sessionId)")
    }

    /** GET acotado por tamaño; solo acepta una respuesta final por HTTPS. */
    internal fun get(url: String, max: Long): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            // The 60 s limit applies to each read, not to the whole download.
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "ISTCKiosk/${BuildConfig.VERSION_NAME}")
            // no-cache asks servers and proxies not to return a stale version file.
            c.setRequestProperty("Cache-Control", "no-cache")
            // Reading responseCode sends the request and follows redirects. The check on the next
            // line then tests the final URL, so a redirect away from HTTPS is refused.
            check(c.responseCode == 200) { "El servidor respondió ${c.responseCode}." }
            check(c.url.protocol == "https") { "Se rechazó una descarga sin HTTPS." }
            c.inputStream.use { ins ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    total += n
                    // The check runs before the write: with max 1024, a total of 1025 bytes aborts
                    // the read.
                    check(total <= max) { "El archivo es demasiado grande." }
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } finally {
            // The connection is closed on success and on every failure path.
            c.disconnect()
        }
    }
}
