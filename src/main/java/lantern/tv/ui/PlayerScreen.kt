package lantern.tv.ui

import android.util.Log
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lantern.tv.data.Api
import lantern.tv.data.Providers
import lantern.tv.data.ResolvedStream

/** Skip per D-pad press. */
private const val SeekStepMs = 10_000L

/** Accelerated skip while a trick-play key is held. */
private const val SeekHeldMs = 30_000L

/** Controls auto-hide delay. */
private const val ControlsTimeoutMs = 4_000L

/** How often the resume position is saved while playing. */
private const val SavePositionMs = 15_000L

/** How long before end the "Up next" card appears. */
private const val NextUpLeadMs = 25_000L

/** Player errors tolerated on one stream before giving up on it. */
internal const val MaxFailuresInARow = 3

/**
 * Outlives any composition so saves issued on dispose or on stop still finish. SupervisorJob keeps
 * one failed save from cancelling the others.
 */
internal val SaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Fullscreen playback through an [ExoPlayer] shown in a bare [PlayerView]
 * whose built-in controller is disabled; the transport and the clock are
 * drawn by the composables below.
 *
 * [resolve] is called to fetch a fresh stream when playback fails.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    streamUrl: String,
    hls: Boolean = true,
    startPositionMs: Long,
    historyId: Long?,
    resolve: (suspend () -> ResolvedStream)? = null,
    nextUpTitle: String? = null,
    onPlayNext: (() -> Unit)? = null,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current

    // One player per composition, reused across stream URL changes. It is released only when the
    // DisposableEffect keyed on it is disposed.
    val player = remember {
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent(Providers.current().userAgent)
            // Follow redirects that switch between http and https.
            .setAllowCrossProtocolRedirects(true)
        val mediaFactory = DefaultMediaSourceFactory(upstream)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaFactory)
            .build()
            .apply {
                // Holds wake and Wi-Fi locks while playing so streaming continues with the screen
                // dimmed.
                setWakeMode(C.WAKE_MODE_NETWORK)
                playWhenReady = true
            }
    }

    // Reload whenever the stream URL changes.
    LaunchedEffect(streamUrl) {
        player.setMediaItem(mediaItem(streamUrl, hls))
        // startPositionMs is applied to every new URL, not only the first, whenever it is
        // positive.
        if (startPositionMs > 0) player.seekTo(startPositionMs)
        player.prepare()
        player.play()
    }

    val isPlaying = remember { mutableStateOf(true) }
    val position = remember { mutableLongStateOf(startPositionMs) }
    val length = remember { mutableLongStateOf(0L) }
    val seekable = remember { mutableStateOf(false) }
    val controlsShown = remember { mutableStateOf(true) }
    val activityTick = remember { mutableIntStateOf(0) }
    val nextUpVisible = remember { mutableStateOf(false) }
    // The listener and effects are created once, so they read the latest callbacks through these
    // holders.
    val latestOnPlayNext by rememberUpdatedState(onPlayNext)
    // Advance fires at most once per loaded stream.
    val advanced = remember { mutableStateOf(false) }
    val failures = remember { mutableIntStateOf(0) }
    val latestResolve by rememberUpdatedState(resolve)
    val scope = rememberCoroutineScope()
    val fatalError = remember { mutableStateOf<String?>(null) }
    // The listener below is made once per player and keeps these holders, so a new stream resets
    // them rather than replacing them.
    LaunchedEffect(streamUrl) { advanced.value = false; failures.intValue = 0; fatalError.value = null }

    // Returns true whenever a next handler exists, even if it already fired, so callers treat a
    // repeat as handled instead of exiting or showing an error. Returns false only when onPlayNext
    // is null.
    fun advance(reason: String): Boolean {
        val next = latestOnPlayNext ?: return false
        Log.i("LanternPlayer", "advance reason=$reason already=${advanced.value}")
        if (advanced.value) return true
        advanced.value = true
        next()
        return true
    }

    // The saves below run from effects created once, so they read the current item's history id.
    val latestHistoryId = rememberUpdatedState(historyId)
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onPlaybackStateChanged(state: Int) {
                // advance() is idempotent via `advanced`, so a watchdog that
                // already advanced makes this a no-op.
                if (state == Player.STATE_ENDED && !advance("ended")) {
                    onExit()
                }
            }

            // failures is reset for each streamUrl, and a retried URL does not change streamUrl, so
            // the count carries across retries until a first frame resets it. With a limit of 3,
            // errors one and two retry and the third gives up.
            override fun onPlayerError(error: PlaybackException) {
                failures.intValue += 1
                Log.w("LanternPlayer", "player error ${error.errorCodeName} count=${failures.intValue}")
                // Same holder pattern, so the listener sees the current resolve rather than the
                // one from its creation.
                val retry = latestResolve
                if (retry != null && failures.intValue < MaxFailuresInARow) {
                    // Fetch a fresh URL and resume where the dead one stopped.
                    val resumeAt = player.currentPosition
                    scope.launch {
                        runCatching { retry() }
                            .onSuccess { fresh ->
                                player.setMediaItem(mediaItem(fresh.url, fresh.hls), resumeAt)
                                player.prepare()
                                player.play()
                            }
                            .onFailure { fatalError.value = "Could not restore the stream." }
                    }
                    return
                }
                if (!advance("dead")) {
                    fatalError.value = "Stream ended unexpectedly."
                }
            }

            // This marks the stream as working, so the next error gets the full retry budget
            // again.
            override fun onRenderedFirstFrame() {
                // A fresh stream rendered, so it is alive again.
                failures.intValue = 0
            }

            // Non-seekable streams are excluded, so live streams never trigger an advance.
            // Example: duration 600000 and position 598600 give 598600 + 1500 >= 600000, which
            // advances.
            override fun onEvents(p: Player, events: Player.Events) {
                // Advance once the playhead reaches the last 1.5 s.
                if (!seekable.value) return
                val dur = p.duration
                if (dur <= 0 || dur == C.TIME_UNSET) return
                if (p.currentPosition + 1500 >= dur) {
                    advance("end-detected")
                }
            }
        }
        player.addListener(listener)
        // Position and duration are read before release() below, because they are not valid after
        // it. A zero position is not saved.
        onDispose {
            val historyId = latestHistoryId.value
            if (historyId != null) {
                val pos = player.currentPosition
                val dur = player.duration
                if (pos > 0) {
                    // The player is released right below, so the save runs
                    // outside the composition.
                    SaveScope.launch {
                        Api.savePosition(
                            historyId = historyId,
                            positionSeconds = pos / 1000,
                            durationSeconds = if (dur == C.TIME_UNSET) 0 else (dur / 1000),
                        )
                    }
                }
            }
            player.removeListener(listener)
            player.release()
        }
    }

    // Pause and save the resume point when the app goes to the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Pauses before saving so the stored position matches where playback stops.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                val historyId = latestHistoryId.value
                player.pause()
                val pos = player.currentPosition
                val dur = player.duration
                if (historyId != null && pos > 0) {
                    SaveScope.launch {
                        Api.savePosition(
                            historyId = historyId,
                            positionSeconds = pos / 1000,
                            durationSeconds = if (dur == C.TIME_UNSET) 0 else (dur / 1000),
                        )
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Resume: persist the playhead as we go.
    if (historyId != null) {
        // Cancelled when the screen leaves composition. The final save on leaving is done in
        // onDispose above.
        LaunchedEffect(player, historyId) {
            while (true) {
                delay(SavePositionMs)
                val pos = player.currentPosition
                val dur = player.duration
                if (pos > 0) {
                    Api.savePosition(
                        historyId = historyId,
                        positionSeconds = pos / 1000,
                        durationSeconds = if (dur == C.TIME_UNSET) 0 else (dur / 1000),
                    )
                }
            }
        }
    }

    // Binge watchdog. Arms once the episode has been seen outside the Next-up
    // window, then advances when the playhead runs out or when playback
    // stalls for 3 s inside that window while the user still wants to play.
    if (onPlayNext != null) {
        // The watchdog arms only after it has seen more than NextUpLeadMs remaining. A stream
        // opened already inside the last 25 s never arms, so it relies on STATE_ENDED instead.
        LaunchedEffect(streamUrl) {
            var armed = false
            var stalledMs = 0L
            while (true) {
                delay(500)
                // STATE_ENDED is skipped here, so that case is handled by the listener. Buffering
                // polls run on, as a stall shows up as buffering.
                if (player.playbackState != Player.STATE_READY && player.playbackState != Player.STATE_BUFFERING) continue
                val dur = player.duration
                if (dur == C.TIME_UNSET || dur <= 0) continue
                val remaining = dur - player.currentPosition
                if (!armed) {
                    if (remaining > NextUpLeadMs) armed = true
                    continue
                }
                // Duration 600000 and position 598800 leave 1200 ms, which is inside 0..1500 and
                // advances.
                if (remaining in 0..1500) {
                    advance("runout"); return@LaunchedEffect
                }
                // Wanting to play but not playing means a stall. Six 500 ms polls reach 3000 ms,
                // and any healthy poll resets the count.
                if (remaining <= NextUpLeadMs && player.playWhenReady && !player.isPlaying) {
                    stalledMs += 500
                    if (stalledMs >= 3000) {
                        advance("stall"); return@LaunchedEffect
                    }
                } else stalledMs = 0
            }
        }
    }

    // Keep the display on while playing.
    DisposableEffect(view, isPlaying.value) {
        // Re-run on every play/pause change; leaving composition always releases the flag.
        view.keepScreenOn = isPlaying.value
        onDispose { view.keepScreenOn = false }
    }

    // Clock: poll the player for position, duration and seekability.
    LaunchedEffect(player) {
        while (true) {
            position.longValue = player.currentPosition.coerceAtLeast(0)
            val dur = player.duration
            // TIME_UNSET is mapped to 0, which the bar treats as live.
            length.longValue = if (dur == C.TIME_UNSET) 0 else dur
            seekable.value = player.isCurrentMediaItemSeekable
            delay(500)
        }
    }

    // Auto-hide, re-armed by any interaction.
    LaunchedEffect(activityTick.intValue, isPlaying.value) {
        controlsShown.value = true
        if (isPlaying.value) {
            delay(ControlsTimeoutMs)
            controlsShown.value = false
        }
    }

    val focusRequester = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached, and that failure is ignored.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }

    // Back leaves the player.
    BackHandler(onBack = onExit)

    // No-op on non-seekable streams. If the polled length is 0, player.duration is used. When that
    // is TIME_UNSET it is negative, so no upper clamp applies.
    fun seekBy(delta: Long) {
        if (!seekable.value) return
        val dur = if (length.longValue > 0) length.longValue else player.duration
        // Example: position 5000 with a delta of -10000 gives -5000, which becomes 0.
        val target = (player.currentPosition + delta).coerceAtLeast(0)
        val clamped = if (dur > 0) target.coerceAtMost(dur) else target
        player.seekTo(clamped)
        // Updated immediately so the bar does not lag for up to one 500 ms clock poll.
        position.longValue = clamped
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                val keyCode = event.nativeKeyEvent.keyCode
                // The DPAD_UP..DPAD_CENTER range covers up, down, left, right and center. Down is
                // consumed but only re-shows the controls.
                val media = keyCode in listOf(
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_SPACE,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                    KeyEvent.KEYCODE_MEDIA_REWIND,
                    KeyEvent.KEYCODE_MEDIA_PLAY,
                    KeyEvent.KEYCODE_MEDIA_PAUSE,
                ) || keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER
                // Keys not listed, including Back, fall through so BackHandler and the system
                // still get them.
                if (!media) return@onPreviewKeyEvent false
                // Key-up events of handled keys are consumed too, so no other handler sees half of
                // a press.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent true
                activityTick.intValue += 1
                // repeatCount > 0 means the key is being held. Switch to the
                // accelerated step so a held left/right actually gets somewhere.
                val step = if (event.nativeKeyEvent.repeatCount > 0) SeekHeldMs else SeekStepMs
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_SPACE,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    -> if (player.isPlaying) player.pause() else player.play()
                    KeyEvent.KEYCODE_DPAD_LEFT -> seekBy(-step)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> seekBy(step)
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> seekBy(step)
                    KeyEvent.KEYCODE_MEDIA_REWIND -> seekBy(-step)
                    KeyEvent.KEYCODE_MEDIA_PLAY -> player.play()
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> player.pause()
                    // Manual advance while the Next-up card is showing.
                    KeyEvent.KEYCODE_DPAD_UP -> if (nextUpVisible.value) {
                        advance("up-key")
                    }
                }
                true
            },
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        val duration = length.longValue
        val remaining = duration - position.longValue
        val showNextUp = onPlayNext != null && nextUpTitle != null &&
            duration > 0 && remaining in 0..NextUpLeadMs
        // Written during composition from the last polled values. The Up key reads it to decide
        // whether to advance.
        nextUpVisible.value = showNextUp
        if (showNextUp) NextUpCard(
            title = nextUpTitle as String,
            secondsLeft = ((remaining + 999) / 1000).toInt(),
            modifier = Modifier.align(Alignment.BottomEnd),
        )

        fatalError.value?.let { msg ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("$msg\n\nPress Back to return.", color = Palette.text, fontSize = 16.sp)
            }
        }

        if (controlsShown.value) {
            TransportBar(
                isPlaying = isPlaying.value,
                positionMs = position.longValue,
                durationMs = length.longValue,
                live = !seekable.value || length.longValue <= 0,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** Bottom-corner card announcing the next episode. */
@Composable
private fun NextUpCard(
    title: String,
    secondsLeft: Int,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .padding(horizontal = Layout.overscanH, vertical = Layout.overscanV)
            .background(Palette.scrim)
            .padding(horizontal = 20.dp, vertical = 14.dp),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Up next  ·  ${secondsLeft}s", color = Palette.textDim, fontSize = 12.sp)
            Text(title, color = Palette.text, fontSize = 16.sp, maxLines = 1,
                modifier = Modifier.padding(top = 4.dp))
            Text("Press Up to start now", color = Palette.textDim, fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/** Minimal bottom bar: state glyph, elapsed, a single rail, total. */
@Composable
private fun TransportBar(
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    live: Boolean,
    modifier: Modifier = Modifier,
) {
    // The overscan margin keeps the bar inside the visible area of the TV.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Palette.scrim)
            .padding(horizontal = Layout.overscanH, vertical = Layout.overscanV),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StateGlyph(isPlaying)
            Text(
                text = if (live) "LIVE" else formatTime(positionMs),
                color = Palette.text,
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .weight(1f)
                    .height(4.dp)
                    .background(Palette.railActive),
            ) {
                // Clamped because a polled position can briefly exceed the duration.
                val fraction = if (!live && durationMs > 0) {
                    (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
                } else 0f
                // Nothing is drawn for a zero fraction, so live streams show an empty rail.
                if (fraction > 0f) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction)
                            .height(4.dp)
                            .background(Palette.accent),
                    )
                }
            }
            Text(
                text = if (live) "" else formatTime(durationMs),
                color = Palette.textDim,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun StateGlyph(isPlaying: Boolean) {
    Canvas(Modifier.size(16.dp)) {
        val fg = Palette.text
        if (isPlaying) {
            // Playing: a triangle.
            val p = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, size.height / 2f)
                lineTo(0f, size.height)
                close()
            }
            drawPath(p, fg)
        } else {
            // Paused: two bars.
            val bar = size.width * 0.32f
            drawRect(fg, Offset.Zero, Size(bar, size.height))
            drawRect(fg, Offset(size.width - bar, 0f), Size(bar, size.height))
        }
    }
}

internal fun mediaItem(url: String, hls: Boolean): MediaItem {
    val builder = MediaItem.Builder().setUri(url)
    // Forces the HLS source regardless of what the URL's extension suggests.
    if (hls) builder.setMimeType(MimeTypes.APPLICATION_M3U8)
    return builder.build()
}

fun formatTime(ms: Long): String {
    // Negative input shows 0:00. For example, 3725000 gives 1:02:05 and 65000 gives 1:05.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
