/*
 * Decides whether a boot-time receiver may open an Activity, and supplies the settings screen
 * where an operator can grant the overlay permission by hand when it is missing.
 */
package mx.garrolix.kiosk.kiosk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * En Android 10+ abrir una Activity desde un BroadcastReceiver de
 * arranque exige "mostrar sobre otras apps" (SYSTEM_ALERT_WINDOW),
 * salvo que la app sea dueña del dispositivo. Si no lo es, el
 * operador lo activa a mano como respaldo.
 */
object BootPermission {

    /**
     * Any one condition is enough: an API level below 29, an overlay grant, or device-owner
     * status.
     */
    fun granted(context: Context): Boolean =
        Build.VERSION.SDK_INT < 29 ||
            Settings.canDrawOverlays(context) ||
            KioskController.isDeviceOwner(context)

    /** Intent para abrir el ajuste a mano (ruta de respaldo). */
    fun settingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
}
