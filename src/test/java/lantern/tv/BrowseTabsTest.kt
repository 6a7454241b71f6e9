package lantern.tv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import lantern.tv.data.Api
import lantern.tv.data.Db
import lantern.tv.data.Gate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Jobs 6, 7 and 8: the Home, Live TV, Movies and Series tabs against the Xtream stand-in. */
class BrowseTabsTest : AppHarness() {
    private fun SemanticsNode.shows(text: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    /** The first lazy list on the screen: the rail stack, or the category grid. */
    private fun list() = nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }

    /** The horizontal row under the rail titled [title]. */
    private fun railOf(title: String): SemanticsNode {
        val head = nodes().first { it.shows(title) }
        val row = head.parent!!.children
        return row[row.indexOfFirst { it.id == head.id } + 1]
    }

    private fun scroll(node: SemanticsNode, index: Int) {
        node.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        settle()
    }

    @Test
    fun homeShowsContinueWatchingWithProgressAndTheRailsWithoutAdultEntries() {
        launch(xtream())
        waitFor("Steel Horizon")
        waitFor("Harbour News 24")
        val film = Db.track("vod", 1001, "Steel Horizon", fileId = 1001)
        Db.savePosition(film.id, 1800, 3600)
        Db.track("live", 10, "Late Night Cinema") // a censored channel, watched last
        click("Search")
        click("Home")
        waitFor("Continue Watching")
        val shown = texts()
        val watching = shown.subList(shown.indexOf("Continue Watching") + 1, shown.lastIndexOf("Live TV"))
        assertEquals(listOf("ST", "Steel Horizon"), watching) // the censored channel is left out
        val rail = runBlocking { Api.sections("home") }.first { it.title == "Continue Watching" }
        assertEquals(listOf(50), rail.items.map { it.progressPercent })
        scroll(list(), 3)
        waitFor("Harbour Lights")
    }

    @Test
    fun liveTabHasARailPerGenrePlusOtherAndOpensAChannelInThePlayer() {
        launch(xtream())
        Db.replaceChannels(Db.channels() + Db.Channel(99, 99, "Pirate Radio", "99", "77", false))
        click("Live TV")
        waitFor("News")
        waitFor("Sports")
        scroll(list(), 4) // News, Sports, Kids, Movies, Other
        waitFor("Other")
        waitFor("Pirate Radio")
        scroll(list(), 0)
        click("HN2") // the card of Harbour News 24 shows its monogram
        waitFor("LIVE")
        val item = playerOnScreen()!!.currentMediaItem!!
        assertEquals("$base/live/$USER/$PASSWORD/1.m3u8", item.localConfiguration!!.uri.toString())
    }

    @Test
    fun movieAndSeriesTabsRefreshTheirRailsAndSeeAllPagesThroughTheGrid() {
        launch(xtream())
        click("Movies")
        waitFor("Drama Movies")
        waitFor("The Quiet Orchard") // only the refresh fetches Drama Movies, then the rails are read again
        assertFalse("Adult Movies" in texts())
        scroll(list(), 2)
        scroll(railOf("Classic Cinema"), 20)
        click("See all", nodes().count { it.shows("See all") } - 1)
        waitFor("Classic Cinema")
        waitFor("42 titles")
        scroll(list(), 41)
        waitFor("48 titles")

        Gate.unlock()
        click("Series")
        waitFor("Drama Series")
        waitFor("ADULT | JUST ADDED (SERIES)")
        waitFor("Velvet Nights")
    }
}
