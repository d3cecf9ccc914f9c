package mx.garrolix.kiosk.printers

import kotlinx.coroutines.CompletableDeferred

/** Espera el resultado de la conexión señalado en [espera]. */
suspend fun esperarConexion(espera: CompletableDeferred<Boolean>): Boolean = espera.await()
