/*
 * Stand-in for CameraX's androidx.camera.core.CameraSelector (androidx.camera:camera-core, not served
 * here): only the back camera that CameraScanActivity binds to. The stand-in camera behind
 * ProcessCameraProvider has a single lens, so the selector carries nothing.
 */
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
