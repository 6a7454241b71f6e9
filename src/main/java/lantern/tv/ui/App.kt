/*
 * Builds the root screen of a TV app in Compose, holding all navigation state locally: the
 * selected tab, a route that can replace the tab's screen, one optional overlay and the latest
 * licence access. A Blocked access shows only the paywall; any other access draws a rail beside
 * the route's screen, with the spinner, overlays and preview chip stacked above it in the Box.
 * open and playNext turn items into either a detail route or a player or notice overlay through
 * Api calls launched on the composition's scope. Two counters, gateEpoch and playerEpoch, are
 * bumped after lock, settings or player changes and passed down so that screens reload.
 */
package lantern.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import lantern.tv.R
import lantern.tv.data.Access
import lantern.tv.data.Api
import lantern.tv.data.Gate
import lantern.tv.data.Item
import lantern.tv.data.License
import lantern.tv.data.Settings

/** The TV shell: a focusable side rail plus whatever the active tab shows.
 *  Top-level screens swap in place; overlays such as the player draw on top
 *  of the shell, so closing one returns you exactly where you were. */
@Composable
fun App() {
    // Settings.isConfigured is read only on the first composition; later changes to the settings
    // do not move the tab by themselves.
    var tab by remember {
        mutableStateOf(if (Settings.isConfigured()) Tab.Home else Tab.Settings)
    }
    // Route stacks one level on top of the tab: picking any tab in the rail resets it to Browse,
    // and each detail or grid screen's Back also returns to Browse.
    var route by remember { mutableStateOf<Route>(Route.Browse) }
    // Where the D-pad is. While focus is out of the rail on a top-level
    // screen, Back takes you to the rail instead of leaving the app.
    var railFocused by remember { mutableStateOf(true) }
    val railFocus = remember { FocusRequester() }
    // Only one overlay exists at a time, so showing a notice or the PIN dialog replaces whatever
    // overlay was there, and null draws nothing over the shell.
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    // Set before a playback lookup starts and cleared when it ends; while true, further taps in
    // open are ignored and "Starting…" is drawn over the screens.
    var resolving by remember { mutableStateOf(false) }
    // Bumped when the gate's state or the settings change, so the section
    // screens reload.
    var gateEpoch by remember { mutableIntStateOf(0) }
    // Bumped when the player closes, so the series screen refreshes.
    var playerEpoch by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // The first value comes straight from License.check during composition, so the shell or
    // paywall is chosen before any refresh has run.
    val accessState = remember { mutableStateOf(License.check()) }
    var access by accessState
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-check every time the app comes back to the screen, so the paywall
    // clears the moment you return, not on a restart, and once a second while
    // it is shown, so the paywall comes up when a preview runs out.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle reruns the block each time the lifecycle reaches STARTED and cancels
        // it when the lifecycle drops below that state.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { pollAccess(accessState) }
    }
    // Runs once while App stays composed; access is read again after refresh so that whatever
    // refresh changed is reflected.
    LaunchedEffect(Unit) {
        License.refresh()
        access = License.check()
    }

    // Lapsed: nothing of the app is reachable.
    (access as? Access.Blocked)?.let { blocked ->
        LaunchedEffect(Unit) {
            // Dropping the overlay and the spinner here means that, once access is restored, the
            // shell comes back without a stale player, notice or "Starting…" text.
            overlay = null
            resolving = false
        }
        // The callback re-checks access; as soon as it is no longer Blocked, the next
        // recomposition skips this branch and draws the shell.
        Paywall(blocked.until) { access = License.check() }
        // Returning early skips the rail, the screens, the BackHandler and the overlays entirely,
        // while tab and route, remembered above, keep their values for when the shell returns.
        return
    }

    // For example, daysLeft 1 gives "Free trial · 1 day left" and 5 gives "Free trial · 5 days
    // left"; outside a trial this is null and the rail shows no footer.
    val trialLine = (access as? Access.Trial)?.let {
        "Free trial · " + if (it.daysLeft == 1) "1 day left" else "${it.daysLeft} days left"
    }

    // Series and movies open their detail screen; anything else is resolved
    // to a stream and played straight away.
    fun open(item: Item, parentKind: String) {
        if (resolving) return
        // The item's own kind wins over the kind of the list it came from; the grid passes its
        // route's kind as the fallback.
        val kind = item.kind ?: parentKind
        if (kind == "series") {
            route = Route.Series(item.id, item.name)
            return
        }
        if (kind == "vod") {
            route = Route.Movie(item.id, item.name)
            return
        }
        // Any kind other than series or vod, including a kind from the fallback, is sent to
        // Api.playback to be resolved.
        resolving = true
        scope.launch {
            // The try expression's value becomes the overlay, so every outcome, including an
            // exception, ends in either a player or a notice.
            overlay = try {
                val play = Api.playback(kind, item.id)
                val url = play.streamUrl
                if (url != null) {
                    // resumePosition is multiplied by 1000 for the player's start offset, so 95
                    // becomes 95000, and a missing value starts at 0.
                    Overlay.Playing(
                        url,
                        play.hls,
                        (play.resumePosition ?: 0) * 1000L,
                        play.historyId,
                        play.stream
                    )
                } else {
                    // Only the error value "locked" gets the adult-gate message; any other
                    // response without a URL gets the generic text.
                    val reason = if (play.error == "locked") {
                        "Locked — unlock the adult gate first."
                    } else {
                        "No playable stream came back."
                    }
                    Overlay.Notice("${item.name}\n\n$reason")
                }
            } catch (t: Exception) {
                // Falls back to the exception's own string form when it has no message.
                Overlay.Notice("Couldn't start ${item.name}\n\n${t.message ?: t}")
            }
            // Reached after both branches, because any Exception is turned into a notice above.
            resolving = false
        }
    }

    /** Start the queue's next episode: resolve it fresh (resume point
     *  included) and advance the queue's position. */
    fun playNext(queue: PlayQueue) {
        // Does nothing when the queue has no next episode.
        val next = queue.next ?: return
        scope.launch {
            overlay = try {
                // The series and season come from the queue, and the episode id comes from its
                // next entry.
                val detail = Api.seriesDetail(queue.seriesId, queue.seasonId, next.id)
                val url = detail.streamUrl
                if (url != null) {
                    // The queue is copied with its index one higher, so on the next call its next
                    // entry is the episode after this one, for example index 2 becomes 3.
                    Overlay.Playing(
                        url = url,
                        hls = detail.hls,
                        startMs = (detail.resumePosition ?: 0) * 1000L,
                        historyId = detail.historyId,
                        stream = detail.stream,
                        queue = queue.copy(index = queue.index + 1)
                    )
                } else {
                    Overlay.Notice("${next.name}\n\nThat episode didn't resolve to a stream.")
                }
            } catch (t: Exception) {
                Overlay.Notice("Couldn't start the next episode\n\n${t.message ?: t}")
            }
        }
    }

    // Locking takes effect at once and bumps the epoch; unlocking only opens the PIN overlay,
    // whose success callback bumps the epoch instead.
    fun toggleLock() {
        if (Gate.isUnlocked()) {
            Gate.lock()
            gateEpoch++
        } else {
            overlay = Overlay.Pin
        }
    }

    // Children of this Box draw in order, so the row sits under the spinner, which sits under any
    // overlay, with the preview chip on top of all of them.
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.background),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top
        ) {
            // Passing gateEpoch makes this call depend on it, so bumping the counter recomposes
            // the rail and reads Gate.isUnlocked again.
            NavRail(
                tab = tab,
                unlocked = Gate.isUnlocked(),
                epoch = gateEpoch,
                firstFocus = railFocus,
                onRailFocus = { railFocused = it },
                onTab = { tab = it; route = Route.Browse },
                onLock = ::toggleLock,
                trialLine = trialLine
            )

            // A non-Browse route wins over the tab, and each screen takes weight 1 so it fills the
            // width left beside the rail.
            when (val r = route) {
                is Route.Series -> SeriesScreen(
                    seriesId = r.id,
                    title = r.title,
                    onPlay = { url, hls, resumeMs, historyId, stream, queue ->
                        overlay = Overlay.Playing(url, hls, resumeMs ?: 0L, historyId, stream, queue)
                    },
                    onBack = { route = Route.Browse },
                    seasonKey = playerEpoch,
                    modifier = Modifier.weight(1f)
                )

                is Route.Movie -> MovieScreen(
                    movieId = r.id,
                    title = r.title,
                    onPlay = { url, hls, resumeMs, historyId, stream ->
                        overlay = Overlay.Playing(url, hls, resumeMs, historyId, stream)
                    },
                    onBack = { route = Route.Browse },
                    modifier = Modifier.weight(1f)
                )
                is Route.Grid -> CategoryScreen(
                    kind = r.kind,
                    categoryId = r.id,
                    title = r.title,
                    onSelect = { item -> open(item, r.kind) },
                    onBack = { route = Route.Browse },
                    modifier = Modifier.weight(1f)
                )
                Route.Browse -> when (tab) {
                    Tab.Search -> SearchScreen(
                        onSelect = ::open,
                        modifier = Modifier.weight(1f)
                    )
                    // onLicenseChanged reads access again so the rail's trial line and the paywall follow
                    // changes made here; onSaved bumps gateEpoch so the section screens reload.
                    Tab.Settings -> SettingsScreen(
                        access = access,
                        onLicenseChanged = { access = License.check() },
                        onSaved = { gateEpoch++ },
                        modifier = Modifier.weight(1f)
                    )
                    else -> SectionsScreen(
                        tab = tab,
                        epoch = gateEpoch,
                        onSelect = ::open,
                        onSeeAll = { section ->
                            val kind = tab.seeAllKind
                            val id = section.id
                            if (kind != null && id != null) {
                                // The grid opens only when the tab defines a see-all kind and the
                                // section has an id; otherwise the request does nothing.
                                route = Route.Grid(kind, id, section.title)
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        if (resolving) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Starting…", color = Palette.text, fontSize = 16.sp)
            }
        }

        // Capture Back only on the top-level screens while focus is out of
        // the rail: it moves focus back to the rail. From the rail itself
        // Back is left alone, and an open overlay handles Back on its own.
        BackHandler(enabled = overlay == null && route is Route.Browse && !railFocused) {
            // runCatching keeps a focus request on a requester that is not attached from throwing.
            runCatching { railFocus.requestFocus() }
        }

        when (val o = overlay) {
            is Overlay.Playing -> PlayerScreen(
                streamUrl = o.url,
                hls = o.hls,
                startPositionMs = o.startMs,
                historyId = o.historyId,
                // Fetches a fresh link for this item's stream; null when
                // there is no stream reference to renew.
                resolve = o.stream?.let { ref -> suspend { Api.relink(ref) } },
                nextUpTitle = o.queue?.next?.let { e -> "${e.number}. ${e.name}" },
                onPlayNext = o.queue?.takeIf { it.next != null }?.let { queue ->
                    { playNext(queue) }
                },
                onExit = { overlay = null; playerEpoch++ }
            )

            is Overlay.Notice -> Notice(o.text) { overlay = null }
            // A successful PIN bumps gateEpoch so the rail and sections reload, while dismissing
            // only closes the dialog.
            Overlay.Pin -> PinDialog(
                onUnlocked = { overlay = null; gateEpoch++ },
                onDismiss = { overlay = null }
            )
            null -> {}
        }

        // While inside the preview, say so in the top corner.
        (access as? Access.Preview)?.let { preview ->
            PreviewChip(preview.endsAt, Modifier.align(Alignment.TopEnd))
        }
    }
}

/**
 * Draws the text centred on a full-screen scrim and closes on Back through its own BackHandler, so
 * the shell's Back rule stays disabled while it is open.
 */
@Composable
private fun Notice(text: String, onDismiss: () -> Unit) {
    BackHandler(onBack = onDismiss)
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.scrim),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Palette.text, fontSize = 16.sp)
    }
}

/** A focusable column down the side of the screen: logo at the top, the
 *  sections, and the parental-lock toggle below them. */
@Composable
private fun NavRail(
    tab: Tab,
    unlocked: Boolean,
    epoch: Int,
    firstFocus: FocusRequester,
    onRailFocus: (Boolean) -> Unit,
    onTab: (Tab) -> Unit,
    onLock: () -> Unit,
    trialLine: String?
) {
    // Runs once when the rail enters composition, putting D-pad focus on the first tab's row.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    // hasFocus is true while any row inside the column holds focus, and feeds railFocused, which
    // decides whether the shell's Back moves focus to the rail.
    Column(
        Modifier
            .width(Layout.railWidth)
            .fillMaxHeight()
            .background(Palette.rail)
            .onFocusChanged { onRailFocus(it.hasFocus) }
            .padding(top = Layout.overscanV)
    ) {
        Row(
            Modifier.padding(start = Layout.overscanH, bottom = 24.dp),
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(26.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.app_name).uppercase(),
                color = Palette.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // One row per Tab entry in declaration order; only the first row carries the requester
        // that App and the launch effect use to bring focus back to the rail.
        Tab.entries.forEach { t ->
            RailRow(
                label = t.label,
                icon = t.icon,
                active = t == tab,
                onClick = { onTab(t) },
                modifier = if (t == Tab.entries.first()) Modifier.focusRequester(firstFocus) else Modifier
            )
        }

        Spacer(Modifier.height(16.dp))
        // The lock row is never drawn as active, and its label and icon follow the unlocked flag.
        RailRow(
            label = if (unlocked) "Unlocked" else "Locked",
            icon = if (unlocked) R.drawable.nav_unlock else R.drawable.nav_lock,
            active = false,
            onClick = onLock
        )
        if (trialLine != null) {
            // Pushed to the foot of the rail.
            Spacer(Modifier.weight(1f))
            Text(
                trialLine,
                color = Palette.textDim,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = Layout.overscanH, bottom = Layout.overscanV)
            )
        }
    }
}

/**
 * A rail row is a TV Card, so the D-pad can focus it and select fires onClick; an active row gets
 * its own background and bold text, and a focused row uses the accent colour.
 */
@Composable
private fun RailRow(
    label: String,
    icon: Int,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(Layout.railRowHeight),
        colors = CardDefaults.colors(
            containerColor = if (active) Palette.railActive else Palette.rail,
            focusedContainerColor = Palette.accent
        ),
        scale = CardDefaults.scale(focusedScale = 1f)
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = Layout.overscanH),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(Palette.text)
            )
            Spacer(Modifier.width(12.dp))
            Text(
                label,
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
