/*
 * Drives the series page through the UI against the Xtream source. It opens Harbour Lights and
 * checks the season 1 episodes and durations. It then switches to season 2 and plays Salt, lets
 * the queue move to the next episode when the stream fails, then stores a position by hand and
 * checks that Resume reopens that episode at that point.
 */
package lantern.tv

import android.view.KeyEvent
import lantern.tv.data.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 11: the series page, against the Xtream stand-in. */
class SeriesScreenTest : AppHarness() {
    @Test
    fun seriesPageSwitchesSeasonsPlaysEpisodesInTurnAndResumes() {
        launch(xtream())
        click("Series")
        openCard("Harbour Lights")
        waitShown("Low Tide")
        var shown = texts()
        for (t in listOf("Season 1", "Season 2", "1.", "48m", "The Manifest", "46m", "Fog Bank", "50m")) {
            assertTrue("$t missing from $shown", t in shown)
        }
        click("Season 2")
        waitShown("Breakwater")
        shown = texts()
        for (t in listOf("New Moorings", "49m", "Salt", "47m", "52m")) assertTrue("$t missing from $shown", t in shown)
        assertFalse("Low Tide" in shown)

        click("Salt")
        // 50010202 follows the catalogue server's episode numbering: series 5001 × 100 + season 2
        // gives 500102, then × 100 + episode 2.
        assertEquals("$base/series/lantern/harbour42/50010202.mp4", shownPlayer().uri)
        // The stream dies; the queue moves on to the season's next episode, and the last one gives up.
        settleUntil("the next episode") { playerOnScreen()?.uri == "$base/series/lantern/harbour42/50010203.mp4" }
        waitShown("Stream ended unexpectedly.", part = true)
        // Stores 95 of 3120 seconds on the series' history row. Ninety-five seconds is displayed
        // as 1:35 and should reach the player as 95_000 ms.
        Db.savePosition(Db.history("series", 5001)!!.id, 95, 3120)
        key(KeyEvent.KEYCODE_BACK)
        waitShown("Resume S2E3")
        waitShown("from 1:35")
        click("Resume S2E3")
        assertEquals("$base/series/lantern/harbour42/50010203.mp4", shownPlayer().uri)
        assertEquals(95_000L, shownPlayer().currentPosition)
    }
}
