/*
 * Loops forever, every 15 seconds asking the link of each Bluetooth target that has an address and
 * permission to ensure its connection.
 */
package mx.garrolix.kiosk.printers

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import mx.garrolix.kiosk.core.log.AppLog

/** Monitor de las impresoras Bluetooth: cada 15 s intenta asegurar la conexión de cada destino
 *  configurado, bajo el candado del destino. */
suspend fun monitorizarImpresoras() {
    while (true) {
        for (d in Destino.entries) {
            val a = RawPrinters.ajuste(d)
            if (a.tipo == "bt" && a.btDireccion.isNotBlank() && RawPrinters.permisoBluetooth()) {
                runCatching {
                    // Holding the target's lock orders this with other users of that link;
                    // failures are only logged, so one printer never stops the loop.
                    RawPrinters.candados.getValue(d).withLock { RawPrinters.enlace(d, a).asegurar() }
                }.onFailure { AppLog.w("Impresora de ${d.nombre}: sin conexión (${it.message})") }
            }
        }
        delay(15_000)
    }
}
