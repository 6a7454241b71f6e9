package lantern.tv

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.view.View
import android.view.ViewGroup
import iptvstub.IptvServer
import kotlinx.coroutines.runBlocking
import lantern.tv.data.Api
import lantern.tv.data.Settings
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Runs the app under Robolectric against the stand-in server, and reads and drives its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class AppHarness {
    companion object {
        val server by lazy { IptvServer.start() }
        val base: String get() = "http://127.0.0.1:${server.address.port}"
        const val USER = "lantern"
        const val PASSWORD = "harbour42"
        fun xtream(pin: String = Settings.DEFAULT_PIN) =
            Settings.Snapshot("xtream", base, "", "", USER, PASSWORD, pin)
        fun stalker() =
            Settings.Snapshot("stalker", "$base/stalker_portal/c/", "00:1A:79:12:34:56", "SN0001", "", "", Settings.DEFAULT_PIN)
        fun m3u() = Settings.Snapshot("m3u", "$base/playlist.m3u", "", "", "", "", Settings.DEFAULT_PIN)
    }

    private var controller: ActivityController<MainActivity>? = null
    private var laidOut = false
    val activity: MainActivity get() = controller!!.get()

    /** Starts MainActivity; with [source], that source is set up first through Api.applySettings. */
    fun launch(source: Settings.Snapshot? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (source != null) {
            val status = runBlocking { Api.applySettings(source) }
            check(status.startsWith("Connected")) { status }
            controller!!.pause().stop().destroy()
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        }
        keepLaidOut()
        settle()
        return activity
    }

    /**
     * Robolectric never draws, and Compose measures new content (lazy rows, grids) while drawing:
     * this lays the screen out every 16 ms instead, until [close].
     */
    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    private fun keepLaidOut() {
        fun roots(v: View): List<ViewRootForTest> = (v as? ViewRootForTest)?.let(::listOf)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        laidOut = true
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                if (!laidOut) return
                roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
                main.postDelayed(this, 16)
            }
        })
    }

    /**
     * Also runs the main looper once more: Robolectric drops what is left there, and a Compose
     * dispatch left pending would stall every later test's coroutines.
     */
    @After
    fun close() {
        laidOut = false
        controller?.pause()?.stop()?.destroy()
        settle(1)
    }

    fun settle(rounds: Int = 10) = Launcher.settle(rounds)

    fun texts(): List<String> = Launcher.screenTexts(activity.window.decorView)

    /** Settles until [text] is on the screen (as a whole text, or inside one when [part]). */
    fun waitFor(text: String, part: Boolean = false, rounds: Int = 100): String {
        repeat(rounds) {
            texts().firstOrNull { if (part) text in it else it == text }?.let { return it }
            settle(1)
        }
        throw AssertionError("\"$text\" never showed; the screen has ${texts()}")
    }

    fun nodes(): List<SemanticsNode> = buildList {
        fun walk(node: SemanticsNode) { add(node); node.children.forEach(::walk) }
        fun find(view: View) {
            if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        find(activity.window.decorView)
    }

    private fun SemanticsNode.says(text: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.EditableText)?.text == text

    /** Clicks the nearest clickable holder of the [index]th node that shows [text]. */
    fun click(text: String, index: Int = 0) {
        waitFor(text)
        var node: SemanticsNode? = nodes().filter { it.says(text) }[index]
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "nothing clickable holds \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Opens the field that shows [shown] and types [value] into it. */
    fun type(shown: String, value: String) {
        click(shown)
        val editor = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        editor.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Presses and releases [keyCode] on the activity, as the remote does. */
    fun key(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        settle()
    }
}
