/*
 * Stand-in for CameraX's androidx.camera.view.PreviewView (androidx.camera:camera-view, not served
 * here): a FrameLayout that layouts inflate, with the surface provider that a Preview use case is
 * pointed at. The stand-in camera draws no picture, so the view stays blank.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
