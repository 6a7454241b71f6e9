package lantern.tv.data

/**
 * The details of one movie, together with what is needed to play it.
 */
data class MovieDetail(
    val id: Long = 0,
    val name: String = "",
    val description: String? = null,
    val posterUrl: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val director: String? = null,
    val actors: String? = null,
    val genres: String? = null,
    val streamUrl: String? = null,
    /** Whether [streamUrl] is an HLS stream. */
    val hls: Boolean = true,
    val stream: StreamRef? = null,
    val historyId: Long? = null,
    val resumePosition: Int? = null,
    val error: String? = null,
)
