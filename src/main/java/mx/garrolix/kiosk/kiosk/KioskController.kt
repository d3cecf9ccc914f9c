/*
 * Applies and queries kiosk behaviour for an activity. It covers window orientation,
 * keep-screen-on and immersive bars, an enable/disable switch on a component of this package, and
 * lock task, either as Device Owner or as screen pinning that the user confirms. The queries read
 * live state from ActivityManager, DevicePolicyManager and PackageManager on every call. The only
 * state kept here is two in-memory flags, lost when the process restarts, that limit repeated
 * non-owner pinning requests.
 */
package mx.garrolix.kiosk.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.config.ScreenOrientation
import mx.garrolix.kiosk.core.log.AppLog

/**
 * Fachada para controlar el comportamiento de quiosco.
 *
 * Estrategia (mejor esfuerzo):
 *  1. Modo inmersivo: oculta las barras del sistema durante la operación.
 *  2. Mantener pantalla encendida.
 *  3. Alias de "app de inicio" para que el HOME vuelva a la app.
 *  4. Fijar app: si no es Device Owner, se pide startLockTask una vez.
 *  5. Lock Task (Device Owner): fija la app sin confirmación del usuario.
 */
object KioskController {

    /** Fijar la app sin Device Owner se intenta una sola vez hasta [resetPinAttempt],
     * salvo que ya haya quedado fijada antes. */
    private var pinAttempted = false
    /**
     * Set whenever lock task is seen active. From then on every call asks again, so pinning is
     * re-requested after the user unpins.
     */
    private var pinnedOnce = false

    /** Permite volver a intentar fijar la app. */
    fun resetPinAttempt() {
        pinAttempted = false
    }

    /**
     * This component is passed as the admin to DevicePolicyManager calls, so setLockTaskPackages
     * only succeeds when it is the app's active admin.
     */
    fun adminComponent(context: Context): ComponentName =
        ComponentName(context, KioskAdminReceiver::class.java)

    /** Alias de app de inicio; se activa y desactiva con [setHomeAliasEnabled]. */
    private fun homeAlias(context: Context) =
        ComponentName(context.packageName, "mx.garrolix.kiosk.HomeAlias")

    fun isDeviceOwner(context: Context): Boolean {
        // A missing service counts as not owner, so every owner-only path is skipped.
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    /** Estado crudo del lock task. Distingue fijar la app de fijar la pantalla. */
    private fun lockState(context: Context): Int =
        context.getSystemService(ActivityManager::class.java)
            ?.lockTaskModeState
            ?: ActivityManager.LOCK_TASK_MODE_NONE

    /** ¿Está sometida a Lock Task (consentido por el usuario y/o impuesto por DO)? */
    fun isInLockTask(context: Context): Boolean = lockState(context) != ActivityManager.LOCK_TASK_MODE_NONE

    /**
     * Fijación de pantalla sin Device Owner. No la confundas con [isInLockTask], que también
     * se cumple cuando la impone una Device Owner.
     */
    fun isScreenPinned(context: Context): Boolean =
        lockState(context) == ActivityManager.LOCK_TASK_MODE_PINNED

    /**
     * Only an explicit ENABLED state counts. The DEFAULT state returns false even when the
     * component would be enabled by default.
     */
    fun isHomeAliasEnabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(homeAlias(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    fun setHomeAliasEnabled(context: Context, enabled: Boolean) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        context.packageManager.setComponentEnabledSetting(
            homeAlias(context),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
        AppLog.i("Alias de app de inicio: ${if (enabled) "activado" else "desactivado"}")
    }

    /** ¿Es esta app la de inicio predeterminada? */
    fun isDefaultHome(context: Context): Boolean {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val res =
            context.packageManager.resolveActivity(
                probe,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
        // When no default home is chosen, the resolve result is the system chooser rather than
        // this package, so this returns false.
        return res?.activityInfo?.packageName == context.packageName
    }

    /** Instantánea del estado actual vista desde el sistema, no desde nuestros flags. */
    fun currentMode(context: Context): KioskMode =
        when (lockState(context)) {
            // Lock states are checked before home, so an app that is locked and also the default
            // home reports LOCK_TASK.
            ActivityManager.LOCK_TASK_MODE_LOCKED -> KioskMode.LOCK_TASK
            ActivityManager.LOCK_TASK_MODE_PINNED -> KioskMode.SCREEN_PINNED
            else ->
                if (isDefaultHome(context)) KioskMode.HOME_LAUNCHER
                else KioskMode.IMMERSIVE
        }

    /** Aplica orientación + comportamiento de pantalla + inmersivo según la configuración */
    fun applyWindow(activity: Activity, config: KioskConfig, suspended: Boolean) {
        activity.requestedOrientation =
            when (config.orientation) {
                // The sensor variants let the screen flip between both landscape directions (or
                // both portrait ones) without leaving that orientation.
                ScreenOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                ScreenOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                ScreenOrientation.AUTO -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }

        // The flag is cleared explicitly so that turning the option off takes effect on a window
        // that is already open.
        if (config.keepScreenOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Being suspended overrides immersive: the bars are shown and the content is fitted back
        // inside them.
        if (config.immersive && !suspended) {
            WindowCompat.setDecorFitsSystemWindows(activity.window, false)
            // A swipe brings the bars back only briefly, after which they hide again on their own.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            WindowCompat.setDecorFitsSystemWindows(activity.window, true)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /** Entra en Lock Task si la configuración lo pide y no está suspendida. Mejor esfuerzo */
    fun enterLockTaskIfAllowed(activity: Activity, config: KioskConfig, suspended: Boolean) {
        if (suspended || !config.kioskLockTask) return

        // ¿Ya se está bloqueado? no hay nada que hacer.
        if (isInLockTask(activity)) {
            // Recording pinnedOnce here lets the non-owner path ask again later if the user
            // unpins.
            pinnedOnce = true
            return
        }

        if (isDeviceOwner(activity)) {
            runCatching {
                val dpm = activity.getSystemService(DevicePolicyManager::class.java)
                // This replaces the whole allowlist with only this package, so any extras set by
                // allowInLockTask are dropped each time lock task is entered here.
                dpm.setLockTaskPackages(
                    adminComponent(activity),
                    arrayOf(activity.packageName),
                )
                activity.startLockTask()
                AppLog.i("Lock Task activado (Device Owner)")
            }.onFailure { AppLog.e("No se pudo activar Lock Task", it) }
            // The owner path returns even on failure and never falls back to asking the user to
            // pin.
            return
        }

        // Sin Device Owner solo se pide fijar una vez, salvo que ya se haya fijado antes.
        if (pinAttempted && !pinnedOnce) return
        // Trace: the first call sets this flag and asks, and the user declines. The next call
        // returns early because pinnedOnce is false. resetPinAttempt clears only this flag,
        // allowing one more request.
        pinAttempted = true
        runCatching {
            activity.startLockTask()
            AppLog.i("Solicitado fijar app (sin Device Owner)")
        }.onFailure { AppLog.e("No se pudo fijar la app", it) }
    }

    /** Actualiza la lista de paquetes permitidos en Lock Task (Device Owner). Sin Device Owner no hace nada. */
    fun allowInLockTask(context: Context, extra: List<String>) {
        if (!isDeviceOwner(context)) return
        runCatching {
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            val admin = adminComponent(context)
            // This package always stays first, and distinct drops repeats; for example, extras
            // ["a","a"] give [this package, "a"]. An empty list leaves only this app allowed.
            val all = (listOf(context.packageName) + extra).distinct()
            dpm.setLockTaskPackages(admin, all.toTypedArray())
        }.onFailure { AppLog.e("No se pudo cambiar la lista de Lock Task", it) }
    }

    /** Sale de Lock Task o de la fijación de pantalla, si está activa. */
    fun exitLockTask(activity: Activity) {
        // With the state at NONE, stopLockTask is never called.
        if (!isInLockTask(activity)) return
        runCatching { activity.stopLockTask() }
            .onFailure { AppLog.e("No se pudo salir de Lock Task", it) }
    }

    /** Retira a la app como Device Owner, saliendo antes de Lock Task.
     *
     *  Devuelve falso si Android se niega.
     */
    fun clearDeviceOwner(activity: Activity): Boolean =
        runCatching {
            // exitLockTask catches its own failures, so a failed exit does not stop the owner from
            // being cleared.
            exitLockTask(activity)
            // Any throw here, such as the SecurityException raised when this app is not the owner,
            // is logged and turned into false.
            activity.getSystemService(DevicePolicyManager::class.java)
                .clearDeviceOwnerApp(activity.packageName)
            AppLog.w("Device Owner retirado por el administrador")
            true
        }.onFailure {
            AppLog.e("No se pudo retirar Device Owner", it)
        }.getOrDefault(false)
}
