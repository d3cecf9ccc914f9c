/*
 * Stand-in for CameraX's androidx.camera.core.ImageProxy (androidx.camera:camera-core, not served
 * here): one camera frame in YUV_420_888, of which only the size and the planes are read (plane 0 is
 * the luminance, one byte per pixel, rows rowStride bytes apart). Closing it releases the frame.
 */
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val rowStride: Int
        val buffer: ByteBuffer
    }
}
