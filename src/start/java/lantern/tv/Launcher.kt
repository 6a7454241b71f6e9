package lantern.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start. Android is the app's host, and here that host is Robolectric: this does the host's
 * part and no more. It builds MainActivity on a TV-sized landscape screen, lets it settle, prints
 * the texts on the screen and writes a screenshot to target/start/screen.png.
 * Run: mvn test -Dtest=Launcher (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        println(screenTexts(activity.window.decorView).joinToString("\n", "--- on the screen ---\n"))
        println("screenshot: " + screenshot(activity.window.decorView, File("target/start/screen.png")))
    }

    companion object {
        /** Runs the main looper and gives background work real time, [rounds] times 100 ms. */
        fun settle(rounds: Int = 20) = repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(25)
        }

        /** The texts of every Compose node on the screen, in drawing order. */
        fun screenTexts(view: View): List<String> = when (view) {
            is ViewRootForTest -> buildList { collect(view.semanticsOwner.unmergedRootSemanticsNode, this) }
            is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun collect(node: SemanticsNode, out: MutableList<String>) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach { collect(it, out) }
        }

        fun screenshot(view: View, file: File): String {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file.path
        }
    }
}
