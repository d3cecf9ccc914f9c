/*
 * Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider and its awaitInstance
 * extension (androidx.camera:camera-lifecycle, not served here), and for the camera device behind
 * them. While the owner of a binding is started, every image file named in the system property
 * `kiosk.camera.frames` (paths separated by File.pathSeparator) becomes one camera frame, in order,
 * each once per start: it is read with javax.imageio, turned into the luminance plane of a
 * YUV_420_888 frame and handed to the bound ImageAnalysis analyzer, the next only after the previous
 * is closed. Without the property the camera delivers nothing.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {

    /** Liga los casos de uso al ciclo de vida: la cámara corre entre ON_START y ON_STOP. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        owner.lifecycle.addObserver(Camera(useCases.filterIsInstance<ImageAnalysis>()))
    }

    private class Camera(val analyses: List<ImageAnalysis>) : LifecycleEventObserver {
        @Volatile
        private var running: Thread? = null

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> running = thread(name = "camera-stand-in") { feed() }
                Lifecycle.Event.ON_STOP -> running = running?.let { it.interrupt(); null }
                Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
                else -> Unit
            }
        }

        private fun feed() {
            val paths = System.getProperty(FRAMES_PROPERTY).orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }
            try {
                for (path in paths) {
                    val image = ImageIO.read(File(path)) ?: continue
                    val luma = ByteArray(image.width * image.height)
                    for (y in 0 until image.height) for (x in 0 until image.width) {
                        val rgb = image.getRGB(x, y)
                        luma[y * image.width + x] =
                            ((299 * (rgb shr 16 and 0xff) + 587 * (rgb shr 8 and 0xff) + 114 * (rgb and 0xff)) / 1000).toByte()
                    }
                    for (analysis in analyses) {
                        if (running !== Thread.currentThread()) return
                        val (executor, analyzer) = analysis.target ?: continue
                        val frame = Frame(image.width, image.height, luma)
                        executor.execute { analyzer.analyze(frame) }
                        frame.closed.await(FRAME_WAIT_S, TimeUnit.SECONDS)
                    }
                }
            } catch (_: InterruptedException) {
                // ON_STOP: la cámara se apaga
            } catch (_: RejectedExecutionException) {
                // el ejecutor del analizador ya terminó
            }
        }
    }

    /** Un cuadro: solo el plano Y (luminancia), sin relleno entre filas. */
    private class Frame(override val width: Int, override val height: Int, luma: ByteArray) : ImageProxy {
        val closed = CountDownLatch(1)
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override val rowStride = width
            override val buffer: ByteBuffer = ByteBuffer.wrap(luma)
        })

        override fun close() = closed.countDown()
    }

    companion object {
        /** Propiedad del sistema con las imágenes que "ve" la cámara. */
        private const val FRAMES_PROPERTY = "kiosk.camera.frames"
        private const val FRAME_WAIT_S = 10L
        internal val instance = ProcessCameraProvider()
    }
}

/** Como en CameraX: el proveedor del proceso, ya inicializado. */
@Suppress("RedundantSuspendModifier", "UNUSED_PARAMETER")
suspend fun ProcessCameraProvider.Companion.awaitInstance(context: Context): ProcessCameraProvider =
    ProcessCameraProvider.instance
