package lantern.tv.data

/**
 * A playback source: the stream paired with the [fileId] it belongs to, if any.
 */
data class Playable(
    val stream: StreamRef,
    val fileId: Long?,
)
