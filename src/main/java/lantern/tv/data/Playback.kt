package lantern.tv.data

/**
 * Everything the player needs about one item: the raw stream reference, the resolved url,
 * and any resume position.
 */
data class Playback(
    val name: String = "",
    val streamUrl: String? = null,
    val hls: Boolean = true,
    val stream: StreamRef? = null,
    val historyId: Long? = null,
    val resumePosition: Int? = null,
    val error: String? = null,
)
