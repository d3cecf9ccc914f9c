/*
 * Text sizes a ticket text or pair line can request.
 */
package mx.garrolix.kiosk.hardware.printer

enum class TextSize { NORMAL, LARGE, XLARGE }
