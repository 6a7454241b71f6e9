/*
 * A closed set of overlay states, so a when over Overlay must handle Pin, Notice and Playing.
 */
package lantern.tv.ui

import lantern.tv.data.StreamRef

/**
 * Full-screen overlays over the app.
 */
sealed interface Overlay {
    data object Pin : Overlay
    data class Notice(val text: String) : Overlay
    data class Playing(
        val url: String,
        val hls: Boolean,
        val startMs: Long,
        val historyId: Long?,
        val stream: StreamRef?,
        // Episode queue of the series being played, if any.
        val queue: PlayQueue? = null,
    ) : Overlay
}
