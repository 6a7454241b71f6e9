/*
 * Cleanup handle that detaches the screen's listener, releases the ExoPlayer and, only if there is
 * a history id and a positive position, saves the final position and duration in whole seconds,
 * sending 0 for an unset duration.
 */
package lantern.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch
import lantern.tv.data.Api

internal class PlayerScreenDisposePlayer(
    private val player: ExoPlayer, private val listener: PlayerScreenListener,
    private val historyId: Long?
) : DisposableEffectResult {
    override fun dispose() {
        // Read before release so the saved values come from the live player.
        val endPos = player.currentPosition
        val endDur = player.duration
        player.removeListener(listener)
        player.release()
        // Nothing is saved without a history id or at position 0; for example, 95500 ms at the end
        // is sent as 95.
        if (historyId != null && endPos > 0) {
            // Fire-and-forget final position save on SaveScope, so it outlives the screen.
            SaveScope.launch { Api.savePosition(historyId, endPos / 1000, if (endDur == C.TIME_UNSET) 0L else endDur / 1000) }
        }
    }
}
