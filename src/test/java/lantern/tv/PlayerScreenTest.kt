package lantern.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import lantern.tv.data.Db
import lantern.tv.data.Portal
import lantern.tv.data.long
import lantern.tv.data.rows
import lantern.tv.ui.PlayerScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settles until [done] holds, for up to a minute. */
internal fun AppHarness.settleUntil(what: String, done: () -> Boolean) {
    val end = System.nanoTime() + 60_000_000_000L
    while (System.nanoTime() < end) { if (done()) return; settle(1) }
    throw AssertionError("$what never happened; the screen has ${texts()}")
}

/** Settles until [text] shows (as a whole text, or inside one when [part]). */
internal fun AppHarness.waitShown(text: String, part: Boolean = false) =
    settleUntil("\"$text\" showing") { texts().any { if (part) text in it else it == text } }

/** The player the app shows, or null when none is on the screen. */
internal fun AppHarness.playerOnScreen(): Player? {
    fun find(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView)?.player
}

/** Waits for the player to show. */
internal fun AppHarness.shownPlayer(): Player {
    settleUntil("a player") { playerOnScreen() != null }
    return playerOnScreen()!!
}

internal val Player.uri: String get() = currentMediaItem?.localConfiguration?.uri.toString()

/** Clicks the card whose picture is described as [name] (a poster tile shows its name under the card). */
internal fun AppHarness.openCard(name: String) {
    fun card() = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(name) == true }
    settleUntil("a card for $name") { card() != null }
    var node = card()!!
    while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Job 12: the player, against the Stalker stand-in. */
class PlayerScreenTest : AppHarness() {
    private fun savedSeconds(movieId: Long) = Db.history("vod", movieId)!!.positionSeconds

    /** The position the Stalker stand-in keeps for [movieId] (from set_not_ended). */
    private fun portalEndTime(movieId: Long) = runBlocking {
        Portal.call("vod", "get_ordered_list", mapOf("movie_id" to movieId, "category" to "*"))
    }.rows().single().long("end_time")

    @Test
    fun playerKeysSavePositionsRelinkOnErrorsAndBackLeaves() {
        launch(stalker())
        click("Live TV")
        waitShown("HN2")
        click("HN2") // Harbour News 24
        val live = shownPlayer()
        waitShown("0:18") // the stand-in's live window: 3 segments of 6 s
        key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(live.playWhenReady)
        key(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(live.playWhenReady)
        val at = live.currentPosition
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(live.currentPosition > at) // 10 s on (a live window may slide back 6 s meanwhile)
        key(KeyEvent.KEYCODE_BACK)
        assertNull(playerOnScreen())

        click("Movies")
        openCard("Dust Lantern")
        click("Play")
        waitShown("Stream ended unexpectedly.", part = true)
        key(KeyEvent.KEYCODE_BACK)
        val id = Db.history("vod", 1003)!!.id
        Db.savePosition(id, 4321, 7260)

        // The stand-in logs each request; a fresh link is a create_link call.
        val log = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); log.write(b) }
        }, true))
        try {
            click("Play")
            assertEquals(4_321_000L, shownPlayer().currentPosition)
            waitShown("Stream ended unexpectedly.", part = true)
        } finally {
            System.setOut(out)
        }
        assertEquals(3, Regex("action=create_link").findAll(log.toString()).count()) // Play, then two fresh links

        Db.savePosition(id, 1, 0)
        val since = System.nanoTime()
        settleUntil("the periodic save") { savedSeconds(1003) == 4321L }
        val took = (System.nanoTime() - since) / 1_000_000
        assertTrue("$took ms", took <= 20_000) // every 15 s (of real time: a coroutine delay)
        settleUntil("the report to the portal") { portalEndTime(1003) == 4321L }

        Db.savePosition(id, 2, 0)
        val lifecycle = activity.lifecycle as LifecycleRegistry
        lifecycle.currentState = Lifecycle.State.CREATED
        settleUntil("the save on stop") { savedSeconds(1003) == 4321L }
        lifecycle.currentState = Lifecycle.State.RESUMED

        Db.savePosition(id, 3, 0)
        key(KeyEvent.KEYCODE_BACK)
        assertNull(playerOnScreen())
        settleUntil("the save on exit") { savedSeconds(1003) == 4321L }
        waitShown("Play")
    }

    @Test
    fun upNextTheUpKeyAndTheEndStartTheNextEpisodeOncePerStream() {
        launch()
        var started = 0
        // The stand-in's live windows are 18 s long, so the player is always in an item's last 25 s.
        // (The catalogue's episodes are mp4 files, whose length this player never learns.)
        val url = mutableStateOf("$base/live/$USER/$PASSWORD/1.m3u8")
        activity.setContent {
            PlayerScreen(streamUrl = url.value, startPositionMs = 0, historyId = null,
                nextUpTitle = "3. Breakwater", onPlayNext = { started++ }, onExit = {})
        }
        waitShown("Up next", part = true)
        waitShown("3. Breakwater")
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1, started)

        url.value = "$base/live/$USER/$PASSWORD/2.m3u8"
        val player = shownPlayer()
        settleUntil("the next stream's window") { player.uri == url.value && player.duration == 18_000L }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_RIGHT) // to the end, no further
        assertEquals(2, started)
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(2, started)
    }

    @Test
    fun aNextStreamSavesToItsOwnHistoryAndShowsItsOwnError() {
        launch()
        val first = Db.track("series", 9001, "Episode 1").id
        val second = Db.track("series", 9002, "Episode 2").id
        val url = mutableStateOf("$base/live/$USER/$PASSWORD/1.m3u8")
        val history = mutableStateOf(first)
        activity.setContent {
            // Nothing plays here, so the position stays where the player was put; the live window
            // slides back 6 s every 6 s, which still leaves some to save.
            PlayerScreen(streamUrl = url.value, startPositionMs = 15_000, historyId = history.value, onExit = {})
        }
        val player = shownPlayer()
        url.value = "$base/live/$USER/$PASSWORD/2.m3u8"
        history.value = second
        settleUntil("the next stream's window") { player.uri == url.value && player.duration == 18_000L }
        val lifecycle = activity.lifecycle as LifecycleRegistry
        lifecycle.currentState = Lifecycle.State.CREATED
        settleUntil("the save on stop") { Db.historyById(second)!!.positionSeconds > 0 }
        lifecycle.currentState = Lifecycle.State.RESUMED
        Db.savePosition(second, 0, 0)
        activity.setContent {}
        settleUntil("the save on exit") { Db.historyById(second)!!.positionSeconds > 0 }
        assertEquals(0L, Db.historyById(first)!!.positionSeconds)

        activity.setContent {
            PlayerScreen(streamUrl = url.value, startPositionMs = 0, historyId = null, onExit = {})
        }
        shownPlayer()
        url.value = "$base/movie/$USER/$PASSWORD/1004.mp4" // opened as HLS, so it fails at once
        waitShown("Stream ended unexpectedly.", part = true)
    }
}
