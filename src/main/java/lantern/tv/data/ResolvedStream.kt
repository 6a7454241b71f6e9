package lantern.tv.data

/** A stream resolved into something playable. */
data class ResolvedStream(val url: String, val hls: Boolean)
