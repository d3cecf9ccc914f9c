/*
 * Single entry point that builds the hardware provider for the running device, always passing it
 * the application context instead of the caller's.
 */
package mx.garrolix.kiosk.hardware

import android.content.Context

/** Elige el proveedor que corresponde al dispositivo en el que estamos corriendo. */
object HardwareProviders {

    /** SUNMI si el fabricante o la marca así lo declaran; genérico de Android en cualquier otro caso. */
    fun select(context: Context): HardwareProvider {
        val app = context.applicationContext
        return if (SunmiProvider.isSunmiDevice()) SunmiProvider(app) else GenericAndroidProvider(app)
    }
}
