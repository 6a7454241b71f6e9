/*
 * Checks Api's adult and visibility rules on a small library that open writes into Db before each
 * test, with the Gate locked. The tests switch the Gate and compare the results of Api's shown,
 * visibleCategories, channelAdult, live, home and vodTab. rails reduces each section to its title
 * and item names.
 */
package lantern.tv.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The adult and visibility rules the tabs rest on, over a library stored straight into Db. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    /**
     * One day in milliseconds. vod uses it to set each item's added time daysAgo days before now.
     */
    private val day = 24 * 60 * 60_000L
    private val now = System.currentTimeMillis()

    @Before
    fun open() {
        val app = RuntimeEnvironment.getApplication()
        // Settings, Gate and Db are initialised, then the Gate is locked so every test starts
        // locked.
        Settings.init(app); Gate.init(app); Db.init(app)
        Gate.lock()
        // Api keeps the adult genre ids for five seconds; an earlier test's must not leak in.
        Api::class.java.getDeclaredField("adultGenreCache").apply { isAccessible = true }.set(null, null)
        // The last Genre argument is the censored flag. "Adult" is not flagged, "Night" is, and
        // "*" is a catch-all genre.
        Db.replaceGenres(listOf(Db.Genre("1", "News", 1, false), Db.Genre("5", "Adult", 5, false),
            Db.Genre("6", "Night", 6, true), Db.Genre("*", "All", 7, false)))
        // The last Channel argument is the channel's own censored flag. Mystery's genre "77"
        // matches no genre.
        Db.replaceChannels(listOf(
            Db.Channel(1, 1, "Harbour News 24", "1", "1", false), Db.Channel(2, 2, "Late Night", "2", "1", true),
            Db.Channel(3, 3, "Velvet", "3", "5", false), Db.Channel(4, 4, "Night Owl", "4", "6", false),
            Db.Channel(5, 5, "Mystery", "5", "77", false), Db.Channel(6, 6, "Everything", "6", "*", false),
        ))
        // The third Category argument marks series categories; 21 and 23 are series.
        Db.upsertCategories(listOf(Db.Category(8, "Adult Movies", false, 0), Db.Category(10, "Action", false, 0),
            Db.Category(12, "Drama", false, 0), Db.Category(21, "Kids Series", true, 0), Db.Category(23, "XXX Series", true, 0)))
        // Drama is hidden by a stored choice, so it should appear in no tab.
        Db.setCategoryShown(12, false)
        Db.upsertItems(listOf(vod(10, 101, "Old Film", 40), vod(10, 102, "New Film", 1), vod(8, 801, "Velvet Room", 2),
            vod(8, 802, "Ancient Reel", 60), vod(12, 121, "Hidden Drama", 1), vod(21, 211, "Pip", 3, true),
            vod(23, 231, "Velvet Nights", 1, true)))
        Settings.markSynced("live"); Settings.markSynced("vod")
    }

    private fun vod(category: Long, id: Long, name: String, daysAgo: Int, series: Boolean = false) =
        Db.VodItem(category, id, name, null, null, null, null, null, null, series, null, now - daysAgo * day)

    private fun List<Section>.rails() = map { s -> s.title to s.items.map { it.name } }

    @Test
    fun storedChoicesWinAndAdultCategoriesShowOnlyUnlockedAfterTheRegularOnes() {
        val all = Db.categories()
        fun shown(title: String, choice: Boolean?) = Api.shown(all.first { it.title == title }.copy(shown = choice), all)
        assertTrue(shown("Action", null)) // no default filter: a regular category shows
        assertTrue(shown("Adult Movies", null)) // left to the gate
        assertFalse(shown("Action", false))
        assertFalse(shown("Adult Movies", false))
        assertTrue(shown("Drama", true))
        // While locked only Action shows: Drama is hidden and Adult Movies waits for the Gate.
        assertEquals(listOf(10L), Api.visibleCategories(false).map { it.portalId })
        Gate.unlock()
        // Once unlocked, Adult Movies (8) comes after Action (10) despite its lower id, because
        // regular categories come first.
        assertEquals(listOf(10L, 8L), Api.visibleCategories(false).map { it.portalId })
        assertEquals(listOf(21L, 23L), Api.visibleCategories(true).map { it.portalId })
    }

    @Test
    fun adultChannelsAndGenresStayOffTheLiveTabWhileLocked() {
        // Late Night is adult by its own flag and Night Owl by its flagged genre. Velvet is adult
        // only because its genre is titled Adult. Mystery and Everything are not adult.
        assertEquals(listOf(false, true, true, true, false, false), Db.channels().map(Api::channelAdult))
        // Channels in the unknown genre and in "*" both land in one "Other" rail.
        assertEquals(listOf("News" to listOf("Harbour News 24"), "Other" to listOf("Mystery", "Everything")),
            runBlocking { Api.live() }.rails())
        Gate.unlock()
        assertEquals(listOf("News" to listOf("Harbour News 24", "Late Night"), "Adult" to listOf("Velvet"),
            "Night" to listOf("Night Owl"), "Other" to listOf("Mystery", "Everything")), runBlocking { Api.live() }.rails())
    }

    @Test
    fun homeNeverShowsAdultEntriesAndVodTabsAddJustAddedOnlyWhileUnlocked() {
        // 1800 of 3600 seconds gives the 50 percent asserted below.
        Db.savePosition(Db.track("vod", 102, "New Film", fileId = 102).id, 1800, 3600)
        // Velvet Room, Late Night and Night Owl are adult entries; none of them reaches Home even
        // though the Gate is unlocked.
        Db.track("vod", 801, "Velvet Room", fileId = 801)
        Db.track("live", 2, "Late Night")
        Db.track("live", 4, "Night Owl")
        Gate.unlock()
        val home = runBlocking { Api.home() }
        // Movies are newest first: New Film (1 day) before Old Film (40 days). Hidden Drama and
        // the adult items are left out.
        assertEquals(listOf("Continue Watching" to listOf("New Film"), "Live TV" to listOf("Harbour News 24", "Mystery", "Everything"),
            "Movies" to listOf("New Film", "Old Film"), "Series" to listOf("Pip")), home.rails())
        assertEquals(50, home[0].items[0].progressPercent)

        // The just-added rail takes Velvet Room (2 days) but not Ancient Reel (60 days). Category
        // rails list items newest first.
        assertEquals(listOf("ADULT | JUST ADDED" to listOf("Velvet Room"), "Action" to listOf("New Film", "Old Film"),
            "Adult Movies" to listOf("Velvet Room", "Ancient Reel")), runBlocking { Api.vodTab(false) }.rails())
        assertEquals(listOf("ADULT | JUST ADDED (SERIES)", "Kids Series", "XXX Series"),
            runBlocking { Api.vodTab(true) }.map { it.title })
        Gate.lock()
        // Locked again, both the just-added rail and Adult Movies drop out.
        assertEquals(listOf("Action"), runBlocking { Api.vodTab(false) }.map { it.title })
    }
}
