package lantern.tv.ui

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import lantern.tv.data.ResolvedStream

/**
 * Registers a [PlayerScreenListener] on [player]; the result removes it, releases the player and
 * saves the last position.
 */
internal fun playerScreenEffect(
    player: ExoPlayer,
    failuresInARow: MutableIntState, playing: MutableState<Boolean>,
    scope: CoroutineScope, fatalError: MutableState<String?>,
    latestRelink: State<(suspend () -> ResolvedStream?)?>, onExit: () -> Unit,
    seekable: MutableState<Boolean>, advanced: MutableState<Boolean>,
    latestOnPlayNext: State<(() -> Unit)?>,
    historyId: Long?,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val listener = PlayerScreenListener(
        failuresInARow, playing, player, scope, fatalError, latestRelink, onExit, seekable, advanced, latestOnPlayNext,
    )
    player.addListener(listener)
    return PlayerScreenDisposePlayer(player, listener, historyId)
}

internal fun playerScreenSetPlaying(playing: MutableState<Boolean>, isPlaying: Boolean) {
    playing.value = isPlaying
}

internal fun playerScreenSetFatalError(fatalError: MutableState<String?>, message: String) {
    fatalError.value = message
}

internal fun playerScreenSetSeekable(seekable: MutableState<Boolean>, isSeekable: Boolean) {
    seekable.value = isSeekable
}

internal fun playerScreenLatestRelink(
    latestRelink: State<(suspend () -> ResolvedStream?)?>,
): (suspend () -> ResolvedStream?)? = latestRelink.value

/**
 * Plays the next item at most once per stream. True whenever a next handler exists, even if it
 * already fired; false only when there is none.
 */
internal fun playerScreenAdvance(
    advanced: MutableState<Boolean>,
    latestOnPlayNext: State<(() -> Unit)?>,
    reason: String,
): Boolean {
    val next = latestOnPlayNext.value ?: return false
    Log.i("LanternPlayer", "advance reason=$reason already=${advanced.value}")
    if (advanced.value) return true
    advanced.value = true
    next()
    return true
}
