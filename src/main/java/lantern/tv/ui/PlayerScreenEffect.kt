/*
 * Packs every value the player screen effect needs into a function object with DisposableEffect's
 * (DisposableEffectScope) -> DisposableEffectResult shape. Invoking it forwards all captured
 * values, with the effect scope last, to playerScreenEffect and returns that call's result. A
 * caller can therefore pass an instance wherever an effect lambda is expected.
 */
package lantern.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import lantern.tv.data.ResolvedStream

internal class PlayerScreenEffect(private val player: ExoPlayer,
                                  private val failuresInARow: MutableIntState, private val playing: MutableState<Boolean>,
                                  private val scope: CoroutineScope, private val fatalError: MutableState<String?>,
                                  private val latestRelink: State<(suspend () -> ResolvedStream?)?>, private val onExit: () -> Unit,
                                  private val seekable: MutableState<Boolean>, private val advanced: MutableState<Boolean>,
                                  private val latestOnPlayNext: State<(() -> Unit)?>,
                                  private val historyId: Long?
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The argument order must match playerScreenEffect's parameter list, with the scope appended
     * after historyId.
     */
    override fun invoke(effectScope: DisposableEffectScope) =
        playerScreenEffect(player, failuresInARow, playing, scope, fatalError, latestRelink, onExit, seekable, advanced, latestOnPlayNext, historyId, effectScope)
}
