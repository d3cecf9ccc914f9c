/*
 * Process-wide dependencies wired by hand: init must run before config, hardware or printing are
 * read, because the lateinit fields and the lazily built print coordinator need the stored
 * context.
 */
package mx.garrolix.kiosk

import android.content.Context
import mx.garrolix.kiosk.core.config.ConfigRepository
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.security.PinGuard
import mx.garrolix.kiosk.hardware.HardwareProvider
import mx.garrolix.kiosk.hardware.HardwareProviders
import mx.garrolix.kiosk.hardware.HardwareSettings
import mx.garrolix.kiosk.hardware.printer.PrintCoordinator
import mx.garrolix.kiosk.hardware.printer.PrintJobStore

/**
 * Localizador de dependencias manual (sin framework de DI).
 */
object ServiceLocator {
    private lateinit var appContext: Context
    val pinGuard: PinGuard = PinGuard()
    // Suspensión del kiosko. Vive sólo en memoria, así que un reinicio del
    // proceso la limpia.
    @Volatile var kioskSuspended: Boolean = false

    lateinit var config: ConfigRepository
        private set
    lateinit var hardware: HardwareProvider
        private set

    // Null si el proveedor de hardware no ofrece impresora.
    internal val printing: PrintCoordinator? by lazy {
        // Built on first access and cached, so printer() is asked once and a null result stays
        // null for the life of the process.
        hardware.printer()?.let { PrintCoordinator(it, PrintJobStore(appContext)) }
    }

    fun init(context: Context) {
        // Stores the application context so the singleton never keeps an activity alive.
        appContext = context.applicationContext
        config = ConfigRepository(appContext)
        hardware = HardwareProviders.select(context)
    }

    // Aplica a los singletons de hardware lo que el usuario guarda en ajustes.
    fun applyHardwareSettings(c: KioskConfig) {
        // Only the paper width is applied from the saved config.
        HardwareSettings.paperWidthMm = c.paperWidthMm
    }
}
