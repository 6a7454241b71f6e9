/*
 * Loads the category toggles from Api once on entry, shows them as focusable rows under Movies and
 * Series headers, and lets each press flip one row. One state list drives everything. The loading
 * effect fills it. Its becoming non-empty starts the effect that focuses the first row. The header
 * pass reads it in order, and flip changes an entry before the server save and restores it if the
 * save throws. The status text serves as the loading message, the empty notice and the error text,
 * and it is hidden once it is an empty string.
 */
package lantern.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.BackHandler
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lantern.tv.data.Api
import lantern.tv.data.CategoryToggle

/**
 * Show / hide the portal's VOD categories: press a row to flip it. Each switch is saved on the
 * server; if the save fails, the row is put back.
 */
@Composable
fun CategoriesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val categories = remember { mutableStateListOf<CategoryToggle>() }
    var status by remember { mutableStateOf("Loading…") }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }

    // The row changes at once and the save runs afterwards in the screen's scope. The call sends
    // the negation of the captured entry's flag, so a row that was shown asks the server for
    // false. On failure, the captured entry goes back at the same index.
    fun flip(list: SnapshotStateList<CategoryToggle>, scope: CoroutineScope, index: Int) {
        val current = list[index]
        list[index] = current.copy(shown = !current.shown)
        scope.launch {
            runCatching { Api.setCategoryShown(current.id, !current.shown) }
                .onFailure { list[index] = current }
        }
    }

    // Keyed on Unit, so the load runs once each time the screen enters composition. An empty
    // result leaves a notice, and a thrown exception leaves its message, or its text form when the
    // message is null.
    LaunchedEffect(Unit) {
        try {
            categories.addAll(Api.categoryToggles())
            status = if (categories.isEmpty()) "The portal has no VOD categories." else ""
        } catch (e: Exception) {
            status = e.message ?: e.toString()
        }
    }
    // Once the list appears, put focus on the first row.
    LaunchedEffect(categories.isNotEmpty()) {
        // The key goes from false to true when the load adds rows. runCatching keeps a request
        // that throws, for instance before the first row is laid out, from escaping the effect.
        if (categories.isNotEmpty()) runCatching { focus.requestFocus() }
    }

    BackHandler(onBack = onBack)

    Column(
        modifier
            .fillMaxSize()
            .background(Palette.background)
            .padding(start = Layout.overscanH, top = Layout.overscanV, end = Layout.overscanH),
    ) {
        Text("Show / hide categories", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Counted again on every recomposition, so it follows flips and rollbacks. With five rows,
        // three of them shown, it reads "3 of 5 shown".
        val shown = categories.count { it.shown }
        Text(
            "$shown of ${categories.size} shown · press to switch · Back when done",
            color = Palette.textDim,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        if (status.isNotEmpty()) Text(status, color = Palette.textDim, fontSize = 14.sp)

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(bottom = Layout.overscanV),
        ) {
            // A header is emitted whenever a row's section differs from the previous row's, so
            // grouping follows list order. Movies, Movies, Series gives h-Movies before the first
            // row and h-Series before the third.
            var lastSection: String? = null
            categories.forEachIndexed { index, category ->
                val section = if (category.isSeries) "Series" else "Movies"
                if (section != lastSection) {
                    lastSection = section
                    item(key = "h-$section") {
                        Text(
                            section,
                            color = Palette.text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                        )
                    }
                }
                item(key = category.id) {
                    // Remembered per scope and index. flip reads the list at click time, so a
                    // press always flips the row's current state rather than the category captured
                    // here.
                    val onClick = remember(scope, index) { { flip(categories, scope, index) } }
                    // Only the first row carries the requester that the focus effect targets.
                    ToggleRow(
                        toggle = category,
                        onClick = onClick,
                        modifier = if (index == 0) Modifier.focusRequester(focus) else Modifier,
                    )
                }
            }
        }
    }
}

@Composable
private fun ToggleRow(toggle: CategoryToggle, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // focusedScale 1.0 keeps a focused row from growing, so focus shows only through the
    // railActive colour and the accent border. The row fills the parent's width up to 720 dp.
    Card(
        onClick = onClick,
        modifier = modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .height(40.dp),
        scale = CardDefaults.scale(focusedScale = 1.0f),
        colors = CardDefaults.colors(
            containerColor = Palette.surface,
            focusedContainerColor = Palette.railActive,
        ),
        border = CardDefaults.border(
            focusedBorder = Border(border = BorderStroke(2.dp, Palette.accent)),
        ),
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A checkbox that fills when shown.
            Box(
                Modifier
                    .size(18.dp)
                    .then(
                        if (toggle.shown) Modifier.background(Palette.accent)
                        else Modifier.border(2.dp, Palette.textDim),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (toggle.shown) {
                    Text("✓", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the free space, which pushes the Shown/Hidden label to the row's
            // right end.
            Text(
                toggle.title,
                color = if (toggle.shown) Palette.text else Palette.textDim,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            Text(if (toggle.shown) "Shown" else "Hidden", color = Palette.textDim, fontSize = 12.sp)
        }
    }
}
