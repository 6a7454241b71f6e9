/*
 * Shows one series as three columns: poster, title, resume button and status on the left, the
 * seasons in the middle, and the current season's episodes on the right. SeriesScreen keeps the
 * fetched SeriesDetail, a status line and a busy flag in Compose state, and passes setter lambdas
 * into loadSeries and playEpisode. Those helpers run Api calls in the screen's coroutine scope and
 * write the results back through the lambdas. A reload replaces the detail object, which re-sorts
 * the episodes and re-runs the focus effect. playEpisode resolves an episode id to a stream URL
 * before calling onPlay.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lantern.tv.data.Api
import lantern.tv.data.EpisodeRef
import lantern.tv.data.SeriesDetail
import lantern.tv.data.StreamRef

/**
 * One show. Poster + description on the left, the season list in the middle,
 * and the selected season's episode list on the right.
 *
 * Picking an episode resolves it to a stream and hands it to [onPlay], along
 * with the season's episodes as a play queue.
 */
@Composable
fun SeriesScreen(
    seriesId: Long,
    title: String,
    onPlay: (String, Boolean, Long?, Long?, StreamRef?, PlayQueue?) -> Unit,
    onBack: () -> Unit,
    seasonKey: Int = 0,
    modifier: Modifier = Modifier,
) {
    // Both helpers launch into this scope, so their work is cancelled when the screen leaves
    // composition, not when a LaunchedEffect restarts.
    val scope = rememberCoroutineScope()
    // Keyed on seriesId, so a different series resets the detail, the status text and the busy
    // flag. Until loadSeries writes a status, the screen shows "Loading…".
    var detail by remember(seriesId) { mutableStateOf<SeriesDetail?>(null) }
    var status by remember(seriesId) { mutableStateOf("Loading…") }
    var busy by remember(seriesId) { mutableStateOf(false) }
    // The running detail fetch; a newer one cancels it, so an older season can't land last.
    var loadJob by remember(seriesId) { mutableStateOf<Job?>(null) }
    fun load(seasonId: Long?) {
        loadJob?.cancel()
        loadJob = loadSeries(scope, { busy = it }, seriesId, { detail = it }, { status = it }, seasonId)
    }
    // Focus targets: the resume button and the first episode.
    val resumeFocus = remember { FocusRequester() }
    val episodesFocus = remember { FocusRequester() }
    // This state is shared by the episode LazyColumn and the focus effect below, which scrolls it
    // to the resume episode.
    val episodeListState = rememberLazyListState()

    // Reload whenever the series or the season key changes.
    LaunchedEffect(seriesId, seasonKey) {
        // seasonId is null here, so every reload asks for the API's default season. A changed
        // seasonKey only forces a fresh fetch. The fetch runs in scope rather than in this
        // effect's coroutine, and each new fetch cancels the one before it.
        load(seasonId = null)
    }

    // Episodes in episode-number order.
    val seasons = detail?.seasons.orEmpty()
    // The list is re-sorted only when a new detail object arrives, not on every recomposition.
    val episodes = remember(detail) { detail?.episodes.orEmpty().sortedBy { it.number } }
    val resume = detail?.resume

    // Scroll to the resume episode and focus the resume button, or focus the
    // first episode when there is nothing to resume.
    val firstEpisodeId = episodes.firstOrNull()?.id
    // The effect re-runs when a season's list with a different first episode loads or when the
    // resume target changes. While detail is still null, both keys are null and the effect does
    // nothing. requestFocus is wrapped in runCatching because Compose throws if the requester is
    // not yet attached to a laid-out node.
    LaunchedEffect(firstEpisodeId, resume?.episodeId) {
        if (resume?.episodeId == null) {
            if (episodes.isNotEmpty()) {
                episodeListState.scrollToItem(0)
                runCatching { episodesFocus.requestFocus() }
            }
            return@LaunchedEffect
        }
        // The index is -1 when the resume episode is not in this season's list. In that case the
        // list is not scrolled, but the resume button still takes focus.
        val index = episodes.indexOfFirst { it.id == (resume?.episodeId ?: 0) }
        if (index >= 0) episodeListState.scrollToItem(index)
        runCatching { resumeFocus.requestFocus() }
    }

    BackHandler(onBack = onBack)

    // Bottom padding is zero so the lists can scroll to the bottom edge of the screen, while the
    // other sides keep the overscan margins.
    Row(modifier.fillMaxSize().background(Palette.background).padding(
        start = Layout.overscanH,
        end = Layout.overscanH,
        top = Layout.overscanV,
        bottom = 0.dp,
    )) {
        // ── Left: poster + summary ──────────────────────────────────
        Column(Modifier.width(260.dp)) {
            // While detail is null the model is null, so no poster is loaded yet.
            AsyncImage(
                model = detail?.posterUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(120.dp, 180.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The title passed in by the caller is shown until the fetched name arrives.
            Text(
                text = detail?.name ?: title,
                color = Palette.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            detail?.year?.let {
                Text(text = it.toString(), color = Palette.textDim, fontSize = 12.sp)
            }
            // Resume (or play) button for the episode the detail points at.
            if (resume?.episodeId != null) {
                Spacer(Modifier.height(10.dp))
                // The season passed on is the resume target's own season if it has one, otherwise
                // the season currently shown. The current season's sorted episodes go along as the
                // queue source. If the resume episode is not among them, playEpisode sends no
                // queue.
                Card(
                    onClick = {
                        playEpisode(scope, { busy }, { busy = it }, { status = it }, seriesId, onPlay, resume.episodeId, resume.seasonId ?: detail?.seasonId, episodes)
                    },
                    colors = CardDefaults.colors(
                        containerColor = Palette.accent,
                        focusedContainerColor = Palette.text,
                    ),
                    scale = CardDefaults.scale(focusedScale = 1f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .focusRequester(resumeFocus),
                ) {
                    Box(
                        Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Column {
                            Text(
                                text = (if (resume.inProgress) "Resume " else "Play ") + resume.label,
                                color = Palette.background,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // resume.positionSeconds is converted to milliseconds for formatTime.
                            // For example, 90 seconds becomes 90000.
                            if (resume.inProgress) {
                                Text(
                                    text = "from " + formatTime(resume.positionSeconds * 1000L),
                                    color = Palette.background,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
            // An empty status hides this line. loadSeries and playEpisode clear it after a
            // successful call.
            if (status.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(text = status, color = Palette.text, fontSize = 12.sp)
            }
            // Blank descriptions are treated like missing ones, so no empty gap is left.
            detail?.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    color = Palette.textDim,
                    fontSize = 11.sp,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.width(20.dp))

        // ── Middle: the season list ─────────────────────────────────
        Column(Modifier.width(150.dp)) {
            Text("Seasons", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(seasons.size) { idx ->
                    val season = seasons[idx]
                    // When detail or its seasonId is null, the comparison uses -1, so no card is
                    // marked selected unless a season carries that id.
                    val selected = season.id == (detail?.seasonId ?: -1)
                    Card(
                        onClick = {
                            if (!selected) {
                                // Clicking the season already shown does nothing. Any other season
                                // fetches a whole new detail for that season id, which swaps the
                                // episode list and re-triggers the focus effect.
                                load(season.id)
                            }
                        },
                        colors = CardDefaults.colors(
                            containerColor = if (selected) Palette.focus else Palette.panel,
                            contentColor = if (selected) Palette.background else Palette.text,
                        ),
                        scale = CardDefaults.scale(focusedScale = 1f),
                        modifier = Modifier.fillMaxWidth().height(34.dp),
                    ) {
                        Box(Modifier.fillMaxSize().padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                            Text(season.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.width(20.dp))

        // ── Right: episodes ─────────────────────────────────────────
        Column(Modifier.weight(1f)) {
            Text("Episodes", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Only the card at index 0 gets episodesFocus, so focusing the list always lands on
            // the lowest-numbered episode.
            LazyColumn(state = episodeListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(episodes.size) { idx ->
                    val ep = episodes[idx]
                    // The resume episode is highlighted; the first episode
                    // takes focus when there is nothing to resume.
                    val isResume = ep.id == detail?.resume?.episodeId
                    // The queue is the whole sorted episode list of the shown season, so the
                    // clicked episode's position in it becomes the queue index.
                    Card(
                        onClick = {
                            playEpisode(scope, { busy }, { busy = it }, { status = it }, seriesId, onPlay, ep.id, detail?.seasonId, episodes)
                        },
                        colors = CardDefaults.colors(
                            containerColor = if (isResume) Palette.focus else Palette.panel,
                            contentColor = if (isResume) Palette.background else Palette.text,
                        ),
                        scale = CardDefaults.scale(focusedScale = 1f),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .then(if (idx == 0) Modifier.focusRequester(episodesFocus) else Modifier),
                    ) {
                        Row(
                            Modifier.fillMaxSize().padding(horizontal = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "${ep.number}.",
                                fontSize = 11.sp,
                                modifier = Modifier.width(30.dp),
                            )
                            Text(
                                text = ep.name,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // The runtime label is omitted when the API gives no runtime. Its
                            // colour follows the resume highlight so it stays readable on the
                            // focus colour.
                            ep.runtimeMinutes?.let {
                                Text(text = "${it}m", fontSize = 10.sp, color = if (isResume) Palette.background else Palette.textDim)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Load the series detail, optionally for one season, and set the status line
 * from the result.
 */
private fun loadSeries(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    seriesId: Long,
    setDetail: (SeriesDetail) -> Unit,
    setStatus: (String) -> Unit,
    seasonId: Long?,
): Job {
    // busy is raised before the coroutine starts, so a play click that arrives during the fetch is
    // ignored by playEpisode's guard.
    setBusy(true)
    return scope.launch {
        try {
            val d = Api.seriesDetail(seriesId, seasonId)
            setDetail(d)
            when {
                // A "locked" error wins over an empty season list. The detail is still stored, so
                // the title and poster can show beside the message.
                d.error == "locked" -> setStatus("Locked — unlock the adult gate first.")
                d.seasons.isEmpty() -> setStatus("No seasons came back for this title.")
                else -> setStatus("")
            }
        } catch (e: Exception) {
            // A cancelled fetch leaves status and busy to the fetch that replaced it.
            if (e is CancellationException) throw e
            // On failure the previous detail stays on screen and only the status changes. A null
            // message falls back to the exception's toString.
            setStatus(e.message ?: e.toString())
        }
        // busy is cleared after both the success path and the caught failure.
        setBusy(false)
    }
}

/** Resolve an episode to a stream and hand off to the player. */
private fun playEpisode(
    scope: CoroutineScope,
    busy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    seriesId: Long,
    onPlay: (String, Boolean, Long?, Long?, StreamRef?, PlayQueue?) -> Unit,
    episodeId: Long,
    seasonId: Long?,
    queueEpisodes: List<EpisodeRef>,
) {
    // Clicks are dropped while any load or play request is running, so a fast double press starts
    // only one stream resolution.
    if (busy()) return
    setBusy(true)
    setStatus("Starting…")
    scope.launch {
        try {
            // Passing episodeId makes the same detail call return stream fields for that episode:
            // URL, HLS flag, resume position, history id and stream reference.
            val s = Api.seriesDetail(seriesId, seasonId, episodeId)
            val url = s.streamUrl
            // With no URL, onPlay is not called and the user stays on this screen with the
            // message.
            if (url == null) {
                setStatus("That episode didn't resolve to a stream.")
            } else {
                // The queue index is where the requested episode sits in the given list. For
                // example, with ids [11, 12, 13] and episodeId 12 the index is 1. An id not in the
                // list gives no queue. The season id from the response is preferred over the one
                // passed in.
                setStatus("")
                // Pass the season's episodes along as a play queue.
                val queue = queueEpisodes
                    .indexOfFirst { it.id == episodeId }
                    .takeIf { it >= 0 }
                    ?.let { PlayQueue(seriesId, s.seasonId ?: seasonId, queueEpisodes, it) }
                // A resume position in seconds becomes milliseconds, and a missing position is
                // sent as 0. For example, 75 seconds becomes 75000.
                onPlay(
                    url,
                    s.hls,
                    (s.resumePosition ?: 0) * 1000L,
                    s.historyId,
                    s.stream,
                    queue,
                )
            }
        } catch (e: Exception) {
            // Resolution failures only set the status; onPlay is never reached.
            setStatus(e.message ?: e.toString())
        }
        // busy is cleared in every outcome, which re-enables episode and resume clicks.
        setBusy(false)
    }
}
