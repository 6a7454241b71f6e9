/*
 * Shows one tab's content as vertical rails of poster tiles and swaps in a status message while
 * loading, on failure or when there is nothing to show. SectionsScreen keeps one SectionsState and
 * fills it from Api in a coroutine tied to the tab and epoch. Once the state is Ready and
 * non-empty, the sections go to Rails, which builds one horizontal row per section out of Tile and
 * an optional SeeAllTile. Item clicks pass the item and its section's kind to onSelect, and the
 * see-all tile passes the whole section to onSeeAll.
 */
package lantern.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import lantern.tv.data.Api
import lantern.tv.data.Item
import lantern.tv.data.Section

/**
 * The shared rail screen for a tab. A tab is a vertical stack of horizontal rails ([Rails]).
 *
 * The sections are loaded and painted first, then a refresh is requested; when it reports
 * success the sections are read again, so new entries show up without restarting the app.
 */
@Composable
fun SectionsScreen(
    tab: Tab,
    epoch: Int,
    onSelect: (item: Item, sectionKind: String) -> Unit,
    onSeeAll: (Section) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying remember on tab and epoch resets the screen to Loading whenever either changes, so
    // the rails of one tab never stay up while another tab loads.
    var state by remember(tab, epoch) { mutableStateOf<SectionsState>(SectionsState.Loading) }

    // Changing tab or epoch cancels this coroutine and starts a new one. If the first read fails,
    // the screen records the failure and returns without trying a refresh.
    LaunchedEffect(tab, epoch) {
        try {
            state = SectionsState.Ready(Api.sections(tab.key))
        } catch (error: Exception) {
            // When the exception has no message, its toString is shown, so the Failed text is
            // never null.
            state = SectionsState.Failed(error.message ?: error.toString())
            return@LaunchedEffect
        }
        // A failed or declined refresh keeps the sections already shown.
        if (!runCatching { Api.refreshSections(tab.key) }.getOrDefault(false)) return@LaunchedEffect
        // A failed second read is swallowed here, so the first Ready list stays on screen rather
        // than turning into an error.
        runCatching {
            state = SectionsState.Ready(Api.sections(tab.key))
        }
    }

    Box(modifier.fillMaxSize().background(Palette.background)) {
        when (val current = state) {
            // These three outcomes all use the same centred, dimmed text.
            SectionsState.Loading -> Message("Loading…")
            is SectionsState.Failed -> Message("Couldn't reach the portal\n${current.message}")
            is SectionsState.Ready -> when {
                // A Ready state with no sections gets its own message, so an empty tab does not
                // look like it is still loading.
                current.sections.isEmpty() -> Message("Nothing to show here yet.")
                else -> Rails(current.sections, onSelect, onSeeAll)
            }
        }
    }
}

@Composable
private fun Message(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Palette.textDim, fontSize = 16.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The rail stack — one titled row per section, each its own horizontal scroll container, with a
 * trailing "see all" tile when [onSeeAll] is given and the section has an id.
 */
@Composable
fun Rails(
    sections: List<Section>,
    onSelect: (Item, String) -> Unit,
    onSeeAll: ((Section) -> Unit)? = null,
) {
    LazyColumn(
        contentPadding = PaddingValues(vertical = Layout.overscanV),
        verticalArrangement = Arrangement.spacedBy(Layout.rowGap),
    ) {
        // Sections are addressed by position with no stable keys, so a refreshed list is matched
        // to rows by index.
        items(sections.size) { sectionIndex ->
            val section = sections[sectionIndex]
            Column {
                Text(
                    section.title,
                    modifier = Modifier.padding(start = Layout.overscanH, bottom = 8.dp),
                    color = Palette.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = Layout.overscanH),
                    horizontalArrangement = Arrangement.spacedBy(Layout.tileGap),
                ) {
                    // onSelect also gets the section's kind, so the caller knows which rail an
                    // item was picked from.
                    items(section.items.size) { itemIndex ->
                        val entry = section.items[itemIndex]
                        Tile(entry, onClick = { onSelect(entry, section.kind) })
                    }
                    // The see-all tile always comes after every item in the row. Sections without
                    // an id never get one, even when onSeeAll is given.
                    if (onSeeAll != null && section.id != null) {
                        item {
                            SeeAllTile(onClick = { onSeeAll(section) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SeeAllTile(onClick: () -> Unit) {
    // The card matches Tile's size. The spacer stands in for the gap above a tile's name label,
    // but no label follows it.
    Column(Modifier.width(Layout.tileWidth)) {
        Card(
            onClick = onClick,
            modifier = Modifier.size(Layout.tileWidth, Layout.tileHeight),
            colors = CardDefaults.colors(
                containerColor = Palette.surface,
                focusedContainerColor = Palette.accent,
            ),
            scale = CardDefaults.scale(focusedScale = Layout.FocusedScale),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("See all", color = Palette.text)
            }
        }
        Spacer(Modifier.padding(top = Layout.labelGap))
    }
}

@Composable
fun Tile(item: Item, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(Modifier.width(Layout.tileWidth)) {
        // The caller's modifier applies to the card only, not to the outer column or the name
        // label.
        Card(
            onClick = onClick,
            modifier = modifier.size(Layout.tileWidth, Layout.tileHeight),
            scale = CardDefaults.scale(focusedScale = Layout.FocusedScale),
        ) {
            // A null or blank poster URL falls through to the monogram, so no image load starts
            // for an empty URL.
            val poster = item.posterUrl
            if (!poster.isNullOrBlank()) {
                AsyncImage(
                    model = poster,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // floorMod keeps the index in range even when it is negative. With twelve colours, -1
                // picks 11, 13 picks 1 and a null index picks 0. The list must not be empty, because
                // floorMod by zero throws.
                val tint = monogramColours[Math.floorMod(item.colourIndex ?: 0, monogramColours.size)]
                Box(
                    Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)).background(tint),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no monogram, the first two characters of the name are used in upper
                    // case. "news" becomes "NE", and a one-letter name gives one character.
                    Text(
                        item.monogram ?: item.name.take(2).uppercase(),
                        color = Palette.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Continue Watching entries carry how far they were watched: a thin bar under the card.
        item.progressPercent?.let { pct ->
            Box(Modifier.padding(top = 4.dp).fillMaxWidth(pct / 100f).height(3.dp).background(Palette.accent))
        }
        // Long names are cut at two lines with an ellipsis, so every tile's label stays within a
        // bounded height.
        Text(
            item.name,
            color = Palette.textDim,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = Layout.labelGap),
        )
    }
}
