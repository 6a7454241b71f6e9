/*
 * Reacts to ExoPlayer events for the player screen by copying the playing and seekable flags into
 * Compose state and counting errors in a row. An error below MaxFailuresInARow starts a retry on
 * the given scope, which may first re-resolve the stream through the latest relink lambda and then
 * resumes playback. At the limit, a fatal message is set instead. Starting playback resets the
 * count, and reaching the end either advances to the next item or calls onExit.
 */
package lantern.tv.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lantern.tv.data.ResolvedStream

internal class PlayerScreenListener(
    private val failuresInARow: MutableIntState, private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val scope: CoroutineScope, private val fatalError: MutableState<String?>, private val latestRelink: State<(suspend () -> ResolvedStream?)?>,
    private val onExit: () -> Unit,
    private val seekable: MutableState<Boolean>, private val advanced: MutableState<Boolean>, private val latestOnPlayNext: State<(() -> Unit)?>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playerScreenSetPlaying(playing, isPlaying)
        // A successful start clears the streak, so only errors with no playback between them count
        // toward the limit.
        if (isPlaying) failuresInARow.intValue = 0
    }
    override fun onPlayerError(error: PlaybackException) {
        Log.i("LanternPlayer", "error ${error.errorCodeName} (in a row: ${failuresInARow.intValue}): ${error.message}")
        // Too many failures in a row: show a message instead of retrying.
        if (failuresInARow.intValue >= MaxFailuresInARow) {
            playerScreenSetFatalError(fatalError, "Playback failed: ${error.errorCodeName}")
            return
        }
        // The check comes before the increment; with a limit of 3, the first three errors each
        // retry and the fourth sets the message.
        failuresInARow.intValue++
        // Retry: re-link first if possible, then resume at the old position when seekable,
        // otherwise at the default position.
        val resumeAt = player.currentPosition.coerceAtLeast(0L)
        val wasSeekable = player.isCurrentMediaItemSeekable
        scope.launch {
            // A missing lambda, a thrown exception or a null result all leave the current media
            // item in place.
            val fresh = playerScreenLatestRelink(latestRelink)?.let { runCatching { it() }.getOrNull() }
            if (fresh != null) player.setMediaItem(mediaItem(fresh.url, fresh.hls))
            if (wasSeekable) player.seekTo(resumeAt) else player.seekToDefaultPosition()
            player.prepare()
            player.play()
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        Log.i("LanternPlayer", "state=$state pos=${player.currentPosition} dur=${player.duration}")
        // Seekability is re-read on every state change, not only when playback ends.
        playerScreenSetSeekable(seekable, player.isCurrentMediaItemSeekable)
        when (state) {
            Player.STATE_ENDED -> if (!playerScreenAdvance(advanced, latestOnPlayNext, "ended")) onExit()
        }
    }
}
