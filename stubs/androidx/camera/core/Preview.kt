/*
 * Stand-in for CameraX's androidx.camera.core.Preview (androidx.camera:camera-core, not served here):
 * the preview use case, built and pointed at a PreviewView's surface provider. The stand-in camera
 * draws no picture, so the preview stays blank.
 */
package androidx.camera.core

class Preview private constructor() : UseCase() {

    /** Donde la vista previa dibuja; aquí solo un tipo (PreviewView.surfaceProvider). */
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) = Unit

    class Builder {
        fun build() = Preview()
    }
}
