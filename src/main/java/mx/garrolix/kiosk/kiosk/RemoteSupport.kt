/*
 * Tracks a trip from the kiosk's POS to an outside app (the ZOHO_PACKAGE remote-support app or
 * PLAY_STORE) and restores the kiosk on return. openExternal or beginMaintenance sets the phase to
 * LAUNCHING. onBrowserPaused moves it to AWAY when the POS goes to the background.
 * onBrowserResumed returns it to IDLE and resets the kiosk through KioskController. A device owner
 * in real Lock Task keeps the kiosk by adding the target packages to the Lock Task list, which
 * sets sessionOpen until endSession empties that list; in every other case Lock Task is exited.
 * All state lives in this singleton and is shared by those calls.
 */
package mx.garrolix.kiosk.kiosk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import mx.garrolix.kiosk.core.log.AppLog

/**
 * Soporte remoto (Zoho Assist) y apertura de apps externas desde el quiosco.
 */
object RemoteSupport {

    const val ZOHO_PACKAGE = "com.zoho.assist.agent"
    const val ZOHO_DOWNLOADS = "https://www.zoho.com/assist/downloads/android.html"

    private const val PLAY_STORE = "com.android.vending"
    const val SYSTEM_UI = "com.android.systemui"

    /** Tiempo que no contamos un regreso al POS (arranque + dejar el lanzador). */
    private const val LAUNCH_GRACE_MS = 10_000L

    /** Hubo una sesión abierta dentro de Lock Task y todavía no se ha terminado. */
    @Volatile var sessionOpen = false
        private set

    /** Fase de la salida a una app externa. */
    enum class Phase { IDLE, LAUNCHING, AWAY }

    /**
     * Moves from IDLE to LAUNCHING in openExternal or beginMaintenance, from LAUNCHING to AWAY
     * only in onBrowserPaused, and back to IDLE in onBrowserResumed or when the maintenance launch
     * throws.
     */
    @Volatile var phase: Phase = Phase.IDLE
        private set

    /** Hay una salida a otra app en curso. */
    val isActive: Boolean get() = phase != Phase.IDLE

    /**
     * Monotonic timestamp from elapsedRealtime, so wall-clock changes cannot stretch or shorten
     * the grace window; only onBrowserResumed reads it.
     */
    private var startedAt = 0L
    private var insideLockTask = false

    data class Status(
        val installed: Boolean,
        val versionName: String?,
        val enabled: Boolean,
        val launchable: Boolean
    )

    /**
     * Every field falls back to false or null when the lookup fails, so a missing package gives
     * Status(false, null, false, false).
     */
    fun status(context: Context): Status {
        val info = packageInfo(context, ZOHO_PACKAGE)
        return Status(
            installed = info != null,
            versionName = info?.versionName,
            enabled = info?.applicationInfo?.enabled == true,
            launchable = info != null && launchIntent(context) != null
        )
    }

    /**
     * Otros paquetes com.zoho.assist.* que traen lanzador, sin contar [ZOHO_PACKAGE].
     */
    fun otherZohoApps(context: Context): List<String> =
        runCatching {
            // Any exception from the query gives an empty list instead of propagating; distinct
            // collapses packages that expose several launcher activities.
            context.packageManager
                .queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
                )
                .map { it.activityInfo.packageName }
                .filter { it.startsWith("com.zoho.assist") && it != ZOHO_PACKAGE }
                .distinct()
        }.getOrDefault(emptyList())

    fun hasPlayStore(context: Context): Boolean = packageInfo(context, PLAY_STORE) != null

    /** Intent para lanzar Zoho Assist, o null si no tiene lanzador. */
    fun launchIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(ZOHO_PACKAGE)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * setPackage binds the intent to PLAY_STORE, so if that app is absent startActivity throws
     * instead of offering another handler, and openStore returns false.
     */
    fun playStoreIntent(): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$ZOHO_PACKAGE"))
            .setPackage(PLAY_STORE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Abre Zoho Assist; devuelve false si no está instalado o no se pudo abrir. */
    fun openZoho(activity: Activity): Boolean {
        val intent = launchIntent(activity)
        if (intent == null) {
            AppLog.w("Soporte remoto: Zoho Assist no está instalado")
            return false
        }
        return openExternal(
            activity, intent,
            packages = listOf(ZOHO_PACKAGE, SYSTEM_UI),
            label = "Zoho Assist"
        )
    }

    fun openStore(activity: Activity): Boolean =
        openExternal(
            activity, playStoreIntent(),
            packages = listOf(PLAY_STORE, SYSTEM_UI),
            label = "Play Store"
        )

    /**
     * Abre otra app:
     *
     *  - Como **propietario del dispositivo** dentro de Lock Task (sin fijación de pantalla), se
     *    añaden [packages] a la lista de Lock Task y se abre la app sin salir del quiosco.
     *  - Si eso no aplica o falla, se sale de Lock Task y se abre en **modo mantenimiento**.
     */
    fun openExternal(activity: Activity, intent: Intent, packages: List<String>, label: String): Boolean {
        // Phase and timestamp are set before any launch, so a pause fired by startActivity already
        // finds LAUNCHING.
        phase = Phase.LAUNCHING
        startedAt = SystemClock.elapsedRealtime()
        insideLockTask = false

        // Only a device owner in real Lock Task can extend the allowed packages; user screen
        // pinning does not qualify.
        val deviceLocked = KioskController.isDeviceOwner(activity) &&
            KioskController.isInLockTask(activity) &&
            !KioskController.isScreenPinned(activity)

        if (deviceLocked) {
            // Allowing the packages and launching share one runCatching, so a failure in either
            // step sends control to the maintenance path.
            val ok = runCatching {
                KioskController.allowInLockTask(activity, packages)
                activity.startActivity(intent)
            }
            if (ok.isSuccess) {
                insideLockTask = true
                sessionOpen = true
                AppLog.i("Soporte remoto: $label abierto dentro del quiosco (Lock Task)")
                return true
            }
            AppLog.w("Soporte remoto: no se pudo abrir $label dentro de Lock Task; se usa mantenimiento", ok.exceptionOrNull())
            // Empties the list again before the fallback, so the packages do not stay allowed
            // after a failed attempt.
            KioskController.allowInLockTask(activity, emptyList())
        }

        // On success the phase stays LAUNCHING, so the later return to the POS is still detected.
        KioskController.exitLockTask(activity)
        val result = runCatching { activity.startActivity(intent) }
        result.onSuccess { AppLog.i("Soporte remoto: $label abierto en modo mantenimiento") }
            .onFailure {
                AppLog.e("Soporte remoto: no se pudo abrir $label", it)
                // A failed launch means nothing was opened, so the phase goes straight back to
                // IDLE and the next resume is ignored.
                phase = Phase.IDLE
            }
        return result.isSuccess
    }

    /** El POS pasó a segundo plano mientras se lanzaba la app externa. */
    fun onBrowserPaused() {
        // Only LAUNCHING moves to AWAY; a pause while IDLE or already AWAY changes nothing.
        if (phase == Phase.LAUNCHING) phase = Phase.AWAY
    }

    /**
     * Se vio de nuevo el POS. Cierra la fase y restablece el quiosco con
     * [KioskController.resetPinAttempt].
     *
     * Mientras la fase sigue en LAUNCHING, el regreso no cuenta hasta que pasa la gracia de
     * arranque [LAUNCH_GRACE_MS].
     */
    fun onBrowserResumed(activity: Activity): Boolean {
        // Returns true only when this call actually closed a trip, so the kiosk is restored once.
        if (phase == Phase.IDLE) return false
        // Example: a launch at elapsedRealtime 1000 and a resume at 6000 give 5000 < 10000, so the
        // resume is ignored; a resume at 12000, or any resume after onBrowserPaused set AWAY,
        // closes the phase.
        if (phase == Phase.LAUNCHING &&
            SystemClock.elapsedRealtime() - startedAt < LAUNCH_GRACE_MS) {
            return false
        }
        insideLockTask = false
        phase = Phase.IDLE
        KioskController.resetPinAttempt()
        AppLog.i("Soporte remoto: de vuelta en el POS; quiosco restablecido")
        return true
    }

    /** Cierra la sesión vaciando la lista de paquetes permitidos en Lock Task. */
    fun endSession(context: Context) {
        // This is the only place sessionOpen turns false; the Lock Task branch of openExternal is
        // the only place it turns true.
        KioskController.allowInLockTask(context, emptyList())
        sessionOpen = false
        AppLog.i("Soporte remoto: sesión terminada; Zoho fuera de la lista de Lock Task")
    }

    /**
     * Entra en modo mantenimiento: sale de Lock Task, también como propietario del dispositivo
     * (Android no abre dentro de Lock Task una app que no está en su lista).
     */
    fun beginMaintenance(activity: Activity, label: String) {
        // Same starting state as openExternal, but this method launches nothing.
        phase = Phase.LAUNCHING
        startedAt = SystemClock.elapsedRealtime()
        insideLockTask = false
        KioskController.exitLockTask(activity)
        AppLog.i("Mantenimiento: $label")
    }

    @Suppress("DEPRECATION") // getPackageInfo(String, Int) está obsoleto desde API 33
    private fun packageInfo(context: Context, pkg: String): PackageInfo? =
        runCatching {
            // The PackageInfoFlags overload exists from API 33; any lookup failure, including a
            // missing package, becomes null.
            if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(pkg, 0)
            }
        }.getOrNull()
}
