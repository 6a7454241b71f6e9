/*
 * Holds a series' episode list and the current position.
 */
package lantern.tv.ui

import lantern.tv.data.EpisodeRef

/**
 * Episodes of a series played in order; [index] is the current one and
 * [next] the one after it, if any.
 */
data class PlayQueue(
    val seriesId: Long,
    val seasonId: Long?,
    val episodes: List<EpisodeRef>,
    val index: Int,
) {
    /**
     * getOrNull gives null past the end; index 2 of three episodes yields null.
     */
    val next: EpisodeRef? get() = episodes.getOrNull(index + 1)
}
