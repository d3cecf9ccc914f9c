package mx.garrolix.kiosk.admin

import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.hardware.HardwareReport

/** Detecta y devuelve el reporte de hardware del dispositivo. */
internal suspend fun detectHardware(): HardwareReport = ServiceLocator.hardware.detect()
