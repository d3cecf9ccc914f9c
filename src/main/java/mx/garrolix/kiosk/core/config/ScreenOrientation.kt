/*
 * Screen orientation choices for KioskConfig.orientation, which defaults to AUTO.
 */
package mx.garrolix.kiosk.core.config

enum class ScreenOrientation { AUTO, LANDSCAPE, PORTRAIT }
