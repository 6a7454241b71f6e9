/*
 * Shows a movie's poster, metadata and a Play button for remote navigation. The loaded detail, a
 * status line and a busy flag are held in state keyed by movieId. One effect fetches the detail,
 * and a second moves focus to Play once that detail exists. Pressing Play calls the private play
 * helper. It receives the current busy value and setter lambdas rather than the state itself,
 * reports back through them, and finally hands the resolved stream to onPlay.
 */
package lantern.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lantern.tv.data.Api
import lantern.tv.data.MovieDetail
import lantern.tv.data.StreamRef

/**
 * Movie detail page. The detail is fetched on entry; Play fetches it again with stream
 * resolution and hands the stream URL, resume offset, history id and [StreamRef] to the player.
 */
@Composable
fun MovieScreen(
    movieId: Long,
    title: String,
    /** Resolved playback — (url, hls, startMs, historyId, stream). */
    onPlay: (String, Boolean, Long, Long?, StreamRef?) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on movieId, so opening a different movie resets detail, status and busy instead of
    // showing stale values.
    var detail by remember(movieId) { mutableStateOf<MovieDetail?>(null) }
    var status by remember(movieId) { mutableStateOf("Loading…") }
    var busy by remember(movieId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val playFocus = remember { FocusRequester() }

    // Restarts when movieId changes. On failure detail stays null, so the page keeps the passed-in
    // title and an empty poster, and the exception text becomes the status.
    LaunchedEffect(movieId) {
        try {
            val d = Api.movieDetail(movieId)
            detail = d
            // A locked movie still stores its detail, so the metadata shows next to the lock
            // message. An empty status hides the status row below.
            status = if (d.error == "locked") "Locked — unlock the adult gate first." else ""
        } catch (e: Exception) {
            status = e.message ?: e.toString()
        }
    }
    // Land remote focus on Play once the detail has loaded.
    LaunchedEffect(detail != null) { if (detail != null) runCatching { playFocus.requestFocus() } }
    // Routes the remote's Back press to onBack.
    BackHandler(onBack = onBack)

    // A local copy is needed because detail is a delegated var and cannot be smart-cast; it also
    // gives one consistent snapshot for this composition.
    val d = detail
    Row(
        modifier.fillMaxSize().background(Palette.background)
            .padding(horizontal = Layout.overscanH, vertical = Layout.overscanV),
        verticalAlignment = Alignment.Top,
    ) {
        // Poster column on the left.
        AsyncImage(
            model = d?.posterUrl, contentDescription = null,
            modifier = Modifier.size(170.dp, 255.dp), contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(24.dp))
        // Info column scrolls on its own, so a tall synopsis/cast block can't push the poster
        // off-screen.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
            // Falls back to the caller's title while loading or after a failed fetch.
            Text(d?.name ?: title, color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Example: year 1999, rating 8.7 and genres "Drama" give "1999  ·  IMDb 8.7  ·
            // Drama". If all three are null or blank, the joined string is empty and neither the
            // spacer nor the text is emitted.
            listOfNotNull(d?.year?.toString(), d?.rating?.let { "IMDb $it" }, d?.genres?.takeIf { it.isNotBlank() })
                .joinToString("  ·  ").takeIf { it.isNotEmpty() }?.let {
                    Spacer(Modifier.height(4.dp)); Text(it, color = Palette.textDim, fontSize = 13.sp)
                }
            if (status.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(status, color = Palette.text, fontSize = 13.sp) }
            Spacer(Modifier.height(14.dp))
            // The click passes busy as read in this composition. Setter lambdas let play update
            // this screen's state from its coroutine.
            Card(
                onClick = { play(scope, busy, status = { status = it }, movieId = movieId, onPlay = onPlay) { busy = it } },
                modifier = Modifier.size(150.dp, 42.dp).focusRequester(playFocus),
                colors = CardDefaults.colors(
                    containerColor = Palette.railActive, focusedContainerColor = Palette.accent,
                ),
                scale = CardDefaults.scale(focusedScale = 1.04f),
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The label follows busy, so it reads "Starting…" for as long as the play
                    // request is in flight.
                    Text(if (busy) "Starting…" else "Play", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            d?.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(16.dp)); Text(it, color = Palette.text, fontSize = 13.sp, lineHeight = 19.sp)
            }
            d?.director?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(12.dp)); Text("Director", color = Palette.textDim, fontSize = 11.sp)
                Text(it, color = Palette.text, fontSize = 13.sp)
            }
            d?.actors?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(10.dp)); Text("Cast", color = Palette.textDim, fontSize = 11.sp)
                Text(it, color = Palette.text, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Resolves a playable stream for movieId and passes it to onPlay. It uses scope for the network
 * call and reports progress through the status and setBusy callbacks.
 */
private fun play(
    scope: CoroutineScope,
    busy: Boolean,
    status: (String) -> Unit,
    movieId: Long,
    onPlay: (String, Boolean, Long, Long?, StreamRef?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    // Ignores repeat presses. Once setBusy(true) recomposes the screen, later clicks see busy as
    // true.
    if (busy) return
    setBusy(true); status("Starting…")
    scope.launch {
        try {
            // The entry fetch has no stream fields filled; Play asks again with play so the
            // stream URL is produced only on demand.
            val r = Api.movieDetail(movieId, play = true)
            val url = r.streamUrl
            if (url != null) {
                status("")
                // resumePosition is multiplied by 1000, so 95 becomes 95000 ms, and null starts at
                // 0.
                onPlay(url, r.hls, (r.resumePosition ?: 0) * 1000L, r.historyId, r.stream)
            } else {
                // With no URL, the error field decides between the lock message and a generic one.
                status(if (r.error == "locked") "Locked — unlock the adult gate first." else "No playable stream came back.")
            }
        } catch (e: Exception) {
            status(e.message ?: e.toString())
        }
        // Because exceptions are caught above, this runs after success, a missing stream or a
        // failed call alike, re-enabling Play.
        setBusy(false)
    }
}
