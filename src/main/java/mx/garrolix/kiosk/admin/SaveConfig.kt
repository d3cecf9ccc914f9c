/*
 * Saves and applies the edited config, then finishes with RESULT_CONFIG_CHANGED, exiting lock task
 * mode first if that setting was switched off.
 */
package mx.garrolix.kiosk.admin

import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.kiosk.KioskController

/** Guarda la configuración editada, la aplica y cierra el panel. */
internal suspend fun saveConfig(activity: AdminActivity, updated: KioskConfig) {
    ServiceLocator.config.save(updated)
    ServiceLocator.applyHardwareSettings(updated)
    AppLog.i("Configuración actualizada desde el panel")
    // The exit happens only on an on-to-off change, and turning lock task on here takes no action.
    if (updated.kioskLockTask != activity.loaded.kioskLockTask && !updated.kioskLockTask) {
        KioskController.exitLockTask(activity)
    }
    activity.finishWith(AdminActivity.RESULT_CONFIG_CHANGED)
}
