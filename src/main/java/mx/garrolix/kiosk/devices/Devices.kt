/*
 * Groups the shared scanner, NFC antenna and customer display hub; stopForNewOrigin halts only the
 * scanner and NFC.
 */
package mx.garrolix.kiosk.devices

/**
 * Los dispositivos compartidos: el lector, la antena NFC y la pantalla del cliente.
 */
class Devices(
    val scanner: ScannerController,
    val nfc: NfcController,
    /** Se resuelve en cada acceso a [display]. */
    private val displayProvider: () -> CustomerDisplayHub,
) {
    /**
     * Not stored, so each read returns whatever hub the provider gives at that moment.
     */
    val display: CustomerDisplayHub get() = displayProvider()

    /** Detiene el lector y la antena antes de dejar correr a otro origen. */
    fun stopForNewOrigin() {
        scanner.stop()
        nfc.stop()
    }
}
