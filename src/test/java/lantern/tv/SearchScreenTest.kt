package lantern.tv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 9: search from the Search tab. */
class SearchScreenTest : AppHarness() {
    @Test
    fun typingShowsMoviesSeriesAndLiveRailsOrNoMatches() {
        launch(xtream())
        waitFor("Steel Horizon") // Home has cached the first movie and series pages
        click("Search")
        type("Search titles and channels…", "o")
        settle(20)
        assertFalse(texts().any { it == "Searching…" || it == "No matches." }) // one character: no search

        type("o", "on")
        assertFalse("Steel Horizon" in texts()) // still waiting out the debounce
        waitFor("Steel Horizon")
        waitFor("The Long Table")
        val shown = texts()
        assertEquals(shown.toString(), 2, shown.count { it == "Movies" }) // tab and rail
        assertEquals(shown.toString(), 2, shown.count { it == "Series" })
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .let { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(2) }
        settle()
        waitFor("Stadium One")
        assertEquals(2, texts().count { it == "Live TV" })

        type("on", "zzq")
        waitFor("No matches.")
    }
}
