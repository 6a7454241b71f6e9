/*
 * Shows one category's items in a paged, focusable grid and fetches more pages from
 * Api.categoryPage as the user scrolls. All list and paging state is keyed on categoryId. The
 * first page loads when the screen opens, and a scroll watcher asks for the next page as the end
 * of the list comes into view. Both paths go through loadNext, which lets only one request run at
 * a time. The heading and status lines show the state of that loading.
 */
package lantern.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import lantern.tv.data.Api
import lantern.tv.data.Item

@Composable
fun CategoryScreen(
    kind: String,
    categoryId: Long,
    title: String,
    onSelect: (Item) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying on categoryId means a new category starts over with an empty list, page 0 and the
    // passed-in title.
    val items = remember(categoryId) { mutableStateListOf<Item>() }
    var page by remember(categoryId) { mutableIntStateOf(0) }
    // Starting at 1 lets the first fetch through the page guard; each response then replaces it
    // with the server's count.
    var totalPages by remember(categoryId) { mutableIntStateOf(1) }
    var loading by remember(categoryId) { mutableStateOf(false) }
    var error by remember(categoryId) { mutableStateOf<String?>(null) }
    var heading by remember(categoryId) { mutableStateOf(title) }
    val scope = rememberCoroutineScope()

    fun loadNext() {
        // Both the initial effect and the scroll collector call this, so the loading flag is what
        // stops requests from overlapping.
        if (loading) return
        // Page 0 always passes. After page 3 of 3, 3 >= 3 stops further requests.
        if (page > 0 && page >= totalPages) return
        loading = true
        scope.launch {
            try {
                val result = Api.categoryPage(kind, categoryId, page + 1)
                // A category title in the response replaces the one passed in.
                result.category?.title?.let { heading = it }
                // The page number comes from the response, not from the number requested.
                page = result.page
                totalPages = result.totalPages
                items.addAll(result.items)
                error = null
            } catch (e: Exception) {
                // Page stays unchanged on failure, so a later scroll retries the same page once
                // loading is reset below.
                error = e.message ?: e.toString()
            }
            // This runs after both success and failure, so a failed request does not block loading
            // for good.
            loading = false
        }
    }

    // Asks for page 1 when the screen opens or the category changes.
    LaunchedEffect(categoryId) { loadNext() }

    val gridState = rememberLazyGridState()
    val firstTile = remember { FocusRequester() }
    // Keyed on the boolean, so this fires when the list first fills, not on every appended page.
    // runCatching stops a failed focus request from throwing.
    LaunchedEffect(items.isNotEmpty()) {
        if (items.isNotEmpty()) runCatching { firstTile.requestFocus() }
    }

    // When the last visible tile nears the end of the list, load the next page.
    LaunchedEffect(gridState, items.size) {
        // Restarts when items.size changes so the threshold uses the current count. With 40 items,
        // loading starts once index 24 is visible. With an empty list, 0 >= -16 always calls
        // loadNext.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last ->
                if (last >= items.size - 16) loadNext()
            }
    }

    // Back presses go to onBack.
    BackHandler(onBack = onBack)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Palette.background)
            .padding(vertical = Layout.overscanV),
    ) {
        Text(
            text = heading,
            modifier = Modifier.padding(start = Layout.overscanH, bottom = 4.dp),
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = when {
                // The error takes priority, so a failure on a later page replaces the title count.
                error != null -> "Couldn't load this category. $error"
                items.isEmpty() && loading -> "Loading…"
                items.isEmpty() -> "No titles in this category."
                else -> "${items.size} titles" + if (loading) " · loading more…" else ""
            },
            modifier = Modifier.padding(start = Layout.overscanH, bottom = 10.dp),
            color = Palette.textDim,
            fontSize = 12.sp,
        )

        LazyVerticalGrid(
            columns = GridCells.Adaptive(Layout.tileWidth + Layout.tileGap),
            state = gridState,
            contentPadding = PaddingValues(horizontal = Layout.overscanH),
            verticalArrangement = Arrangement.spacedBy(Layout.tileGap),
            horizontalArrangement = Arrangement.spacedBy(Layout.tileGap),
        ) {
            itemsIndexed(items) { index, item ->
                val focusModifier = if (index == 0) Modifier.focusRequester(firstTile) else Modifier
                Tile(item, modifier = focusModifier, onClick = { onSelect(item) })
            }
        }
    }
}
