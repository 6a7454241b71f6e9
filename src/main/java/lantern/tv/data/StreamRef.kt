package lantern.tv.data

/**
 * Minimal reference to a stream: enough to re-resolve a playback URL when
 * it is needed.
 *
 * `type` is one of [LIVE], [VOD] or [EPISODE].
 * `cmd` is the opaque portal `cmd` string.
 */
data class StreamRef(
    val type: String,
    val cmd: String
) {
    companion object {
        const val LIVE = "live"
        const val VOD = ""
        const val EPISODE = "episode"
    }
}
