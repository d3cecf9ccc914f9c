/*
 * Stand-in for CameraX's androidx.camera.core.ImageAnalysis (androidx.camera:camera-core, not served
 * here): the analysis use case that hands each camera frame to an analyzer on the caller's executor.
 * ProcessCameraProvider's stand-in camera reads the analyzer set here.
 */
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        /** Recibe un cuadro; debe cerrarlo (close) para que llegue el siguiente. */
        fun analyze(image: ImageProxy)
    }

    /** Ejecutor y analizador actuales (los lee el hilo de la cámara). */
    @Volatile
    internal var target: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}
