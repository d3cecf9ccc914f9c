/*
 * The app's device admin component. KioskController passes it to DevicePolicyManager, which only
 * accepts lock task packages from the active admin (the Device Owner set up through ADB). It needs
 * no behaviour of its own: the manifest entry with @xml/device_admin is what makes it an admin.
 */
package mx.garrolix.kiosk.kiosk

import android.app.admin.DeviceAdminReceiver

/** Receptor de administración del dispositivo (Device Owner). */
class KioskAdminReceiver : DeviceAdminReceiver()
