/*
 * Initializes app-wide services once per process when Android creates the application, then logs
 * the version and build type.
 */
package mx.garrolix.kiosk

import android.app.Application
import android.webkit.WebView
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.kiosk.CrashRecovery
import mx.garrolix.kiosk.printers.RawPrinters

class KioskApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        CrashRecovery.install(this)
        ServiceLocator.init(this)
        RawPrinters.init(this)
        // WebView remote debugging is on only when BuildConfig.DEBUG is true.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        AppLog.i("Inicio de app ${BuildConfig.VERSION_NAME} (${if (BuildConfig.DEBUG) "debug" else "release"})")
    }
}
