/*
 * Signals an invalid or unknown display request raised by DisplayParser.
 */
package mx.garrolix.kiosk.hardware.display

class DisplayException(message: String) : Exception(message)
