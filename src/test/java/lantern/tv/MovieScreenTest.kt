/*
 * Opens the Steel Horizon page from the Movies tab and checks its fetched details and poster. It
 * then plays the film twice: first from the start, then from a position saved straight into Db.
 */
package lantern.tv

import android.view.KeyEvent
import coil.imageLoader
import lantern.tv.data.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 10: the movie page, against the Xtream stand-in. */
class MovieScreenTest : AppHarness() {
    @Test
    fun moviePageShowsEnrichedDetailsAndPlaysFromTheSavedPosition() {
        launch(xtream())
        click("Movies")
        openCard("Steel Horizon")
        waitShown("Mara Quinlan")
        val shown = texts()
        // Genres, plot, director and cast come from get_vod_info; the listing has none of them.
        for (t in listOf("2021  ·  IMDb 7.1  ·  Action, Thriller", "Director", "Cast", "Idris Vale, June Harrow, Tomas Reyes",
            "A salvage pilot finds a drifting freighter that every navy on the coast wants sunk.")) {
            assertTrue("$t missing from $shown", t in shown)
        }
        // Coil's memory cache holding the poster URL shows the image was fetched and decoded.
        assertTrue(activity.imageLoader.memoryCache!!.keys.any { it.key == "$base/images/v1001.png" }) // the poster loaded

        click("Play")
        assertEquals("$base/movie/lantern/harbour42/1001.mp4", shownPlayer().uri)
        assertEquals(0L, shownPlayer().currentPosition)
        key(KeyEvent.KEYCODE_BACK)
        Db.savePosition(Db.history("vod", 1001)!!.id, 95, 6480)
        click("Play")
        // Db keeps seconds (95 of 6480) and the player starts in milliseconds, so 95 becomes
        // 95_000.
        assertEquals(95_000L, shownPlayer().currentPosition)
    }
}
