/*
 * The app's start on this machine: Robolectric stands in for the Android host. Boots KioskApp with the
 * manifest, starts the manifest's LAUNCHER activity as the launcher would, follows the activities that
 * it starts in turn, then prints the visible screen (class, id name and text of each shown view, in
 * tree order) and saves it as target/screen.png. Run by the README's start command; `mvn test` leaves
 * it out.
 */
package mx.garrolix.kiosk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            println("start ${cls.name}")
            val next = Robolectric.buildActivity(cls, intent).setup().get()
            activity = next
            intent = shadowOf(next).nextStartedActivity
        }
        val root = activity!!.window.decorView
        println("screen of ${activity.javaClass.simpleName}:")
        print(root, 0)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${png.absolutePath}")
    }

    private fun print(view: View, depth: Int) {
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.let { t -> listOfNotNull(t.text?.toString()?.takeIf { it.isNotEmpty() }, t.hint?.let { "hint: $it" }).joinToString(" | ") }
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
