/*
 * Plain JVM checks of the player's time label and of PlayQueue's next episode.
 */
package lantern.tv

import lantern.tv.data.EpisodeRef
import lantern.tv.ui.PlayQueue
import lantern.tv.ui.formatTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayerRulesTest {
    @Test
    fun formatTimeShowsHoursOnlyWhenThereAreAny() {
        // Negatives show 0:00, and 59_999 ms shows 0:59, so partial seconds are dropped.
        assertEquals("0:00", formatTime(-5_000))
        assertEquals("0:59", formatTime(59_999))
        assertEquals("1:05", formatTime(65_000))
        assertEquals("59:59", formatTime(3_599_000))
        // 3_725_000 ms is 3725 s, or 1 h 2 min 5 s.
        assertEquals("1:02:05", formatTime(3_725_000))
    }

    @Test
    fun playQueueNextIsTheFollowingEpisodeUntilTheSeasonEnds() {
        val queue = PlayQueue(5001, 500102, listOf(EpisodeRef(11, 1, "A"), EpisodeRef(12, 2, "B"), EpisodeRef(13, 3, "C")), 0)
        assertEquals(12L, queue.next?.id)
        assertEquals(13L, queue.copy(index = 1).next?.id)
        // At index 2, the last of three episodes, there is no next.
        assertNull(queue.copy(index = 2).next)
    }
}
