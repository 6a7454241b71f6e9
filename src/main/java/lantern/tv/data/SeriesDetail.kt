package lantern.tv.data

/** Series page: seasons + episodes for one season. */
data class SeriesDetail(
    val id: Long = 0,
    val name: String = "",
    val description: String? = null,
    val posterUrl: String? = null,
    val year: Int? = null,
    val seasons: List<SeasonRef> = emptyList(),
    val seasonId: Long? = null,
    val episodes: List<EpisodeRef> = emptyList(),
    val streamUrl: String? = null,
    val hls: Boolean = true,
    val stream: StreamRef? = null,
    val historyId: Long? = null,
    val resumePosition: Int? = null,
    val resume: Resume? = null,
    val error: String? = null,
)
