/*
 * Checks Db's storage rules on a store that open initialises before each test. Category upserts
 * keep the refresh stamp and the shown choice. track and savePosition keep progress per file. Name
 * searches treat % and _ literally. newestItems pages newest first, within a list of categories
 * and an optional time limit.
 */
package lantern.tv.data

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbTest {
    @Before
    fun open() = Db.init(RuntimeEnvironment.getApplication())

    private fun item(category: Long, id: Long, name: String, added: Long?) =
        Db.VodItem(category, id, name, null, null, null, null, null, null, false, null, added)

    @Test
    fun categoryUpsertsKeepTheRefreshStampAndTheShownChoice() {
        Db.upsertCategories(listOf(Db.Category(10, "Action", false, 0)))
        Db.markCategoryRefreshed(10)
        Db.setCategoryShown(10, false)
        // The stamp is read after markCategoryRefreshed; the next upsert passes 0 and must not
        // overwrite it.
        val stamp = Db.category(10)!!.refreshedAt
        Db.upsertCategories(listOf(Db.Category(10, "Action HD", false, 0), Db.Category(12, "Drama", false, 0)))
        // The fifth Category field is the shown choice. The new row 12 gets null, meaning no
        // choice has been made.
        assertEquals(Db.Category(10, "Action HD", false, stamp, false), Db.category(10))
        assertEquals(Db.Category(12, "Drama", false, 0, null), Db.category(12))
    }

    @Test
    fun trackKeepsThePositionForTheSameFileAndSavePositionKeepsAKnownDuration() {
        val first = Db.track("vod", 7, "Film", posterUri = "http://img/7.png", fileId = 70)
        Db.savePosition(first.id, 1800, 3600)
        val again = Db.track("vod", 7, "Film", posterUri = "", fileId = 70)
        // Same kind, id and fileId give back the same row with its position and duration.
        assertEquals(listOf(first.id, 1800L, 3600L), listOf(again.id, again.positionSeconds, again.durationSeconds))
        assertEquals("http://img/7.png", again.posterUri) // a blank poster keeps the stored one
        // A duration of 0 counts as unknown.
        Db.savePosition(first.id, 2000, 0) // an unknown length keeps the known one
        assertEquals(listOf(2000L, 3600L), Db.historyById(first.id)!!.let { listOf(it.positionSeconds, it.durationSeconds) })
        // A different fileId resets the position to 0.
        assertEquals(0L, Db.track("vod", 7, "Film", fileId = 71).positionSeconds) // a new file starts over
    }

    @Test
    fun searchesMatchPercentAndUnderscoreLiterally() {
        Db.replaceChannels(listOf("100% Hits", "1000 Hits", "a_b TV", "axb TV").mapIndexed { i, name ->
            Db.Channel(i + 1L, i + 1, name, "$i", "1", false)
        })
        // "0%" matches "100% Hits" but not "1000 Hits", so % is not a wildcard. In the same way
        // "a_b" does not match "axb".
        assertEquals(listOf("100% Hits"), Db.channels("0%").map { it.name })
        assertEquals(listOf("a_b TV"), Db.channels("a_b").map { it.name })
        Db.upsertItems(listOf(item(10, 1, "50% Off", 1), item(10, 2, "500 Days", 2)))
        assertEquals(listOf("50% Off"), Db.searchItems("0%", listOf(10), 10).map { it.name })
    }

    @Test
    fun newestItemsPagesNewestFirstWithinTheCategoriesAndWindow() {
        // m1 to m5 are added at 1000 to 5000, "other" at 9000 in category 12, and "undated" has no
        // time.
        Db.upsertItems((1L..5L).map { item(10, it, "m$it", it * 1000) } + item(12, 9, "other", 9000) + item(10, 6, "undated", null))
        fun names(limit: Int, offset: Int = 0, since: Long? = null) =
            Db.newestItems(listOf(10), limit, offset, since).map { it.name }
        assertEquals(listOf("m5", "m4"), names(2))
        assertEquals(listOf("m3", "m2"), names(2, 2))
        // An item with no added time sorts last.
        assertEquals(listOf("m1", "undated"), names(2, 4))
        // since = 4000 keeps m4, added at exactly 4000, so the bound is inclusive.
        assertEquals(listOf("m5", "m4"), names(10, since = 4000))
        // Across two categories, "other" (9000) leads m5 (5000).
        assertEquals(listOf("other", "m5"), Db.newestItems(listOf(10, 12), 2).map { it.name })
        // An empty category list gives an empty page.
        assertEquals(emptyList<Db.VodItem>(), Db.newestItems(emptyList(), 10))
    }
}
