/*
 * Shows a search field above result rails and runs a search after typing pauses. Each edit
 * replaces `query`, and the effect keyed on it restarts, waits 1200 ms, then calls `Api.search`
 * and stores the results in `sections` and a message in `status`. The column below reads both
 * states, showing a status line and `Rails` only when each is non-empty. Focus goes to the field
 * once, when the screen enters composition.
 */
package lantern.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import lantern.tv.data.Api
import lantern.tv.data.Item
import lantern.tv.data.Section

/**
 * Full-screen search: a text field and the matching rails, debounced.
 */
@Composable
fun SearchScreen(onSelect: (Item, String) -> Unit, modifier: Modifier = Modifier) {
    // Changing `query` cancels the running effect and starts a new one. If "ab" becomes "abc"
    // within 1200 ms, only "abc" reaches the server.
    var query by remember { mutableStateOf("") }
    var sections by remember { mutableStateOf<List<Section>>(emptyList()) }
    var status by remember { mutableStateOf("") }

    // The same remembered instance must be both attached to the field and requested, or
    // `requestFocus` has no target.
    val focusRequester = remember { FocusRequester() }

    // Debounce: wait for typing to pause, then hit the server.
    LaunchedEffect(query) {
        // A query of zero or one character clears old results and makes no request.
        if (query.length < 2) {
            sections = emptyList()
            status = ""
            return@LaunchedEffect
        }
        // `delay` ends early when the effect is cancelled, so each new keystroke restarts the 1200
        // ms wait.
        delay(1200)
        status = "Searching…"
        try {
            val found = Api.search(query)
            sections = found
            // An empty status hides the status line, so successful results show no text.
            status = if (found.isEmpty()) "No matches." else ""
        } catch (e: Exception) {
            // A newer query cancelled this search; the newer one sets the status.
            if (e is CancellationException) throw e
            // Uses the exception's `toString` when it has no message, so the line is never blank
            // after a failure.
            status = e.message ?: e.toString()
            sections = emptyList()
        }
    }

    // Put focus straight into the field.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Palette.background)
            .padding(vertical = Layout.overscanV),
    ) {
        val fieldStyle = TextStyle(
            color = Palette.text,
            fontSize = 16.sp,
        )
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .padding(horizontal = Layout.overscanH)
                .fillMaxWidth()
                .background(Palette.surface, RoundedCornerShape(4.dp))
                .border(2.dp, Palette.railActive, RoundedCornerShape(4.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .focusRequester(focusRequester),
            textStyle = fieldStyle,
            singleLine = true,
            cursorBrush = SolidColor(Palette.accent),
            decorationBox = { inner ->
                if (query.isEmpty()) {
                    // The hint is drawn before `inner()`, so the field and its cursor draw on top
                    // of it. The hint disappears with the first character.
                    Text("Search titles and channels…", color = Palette.textDim, fontSize = 16.sp)
                }
                inner()
            },
        )

        if (status.isNotEmpty()) {
            Text(
                status,
                color = Palette.textDim,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 10.dp, start = Layout.overscanH),
            )
        }

        Spacer(Modifier.height(12.dp))
        // `onSelect` is passed unchanged to `Rails`, which is not composed while there are no
        // results.
        if (sections.isNotEmpty()) {
            Rails(sections, onSelect)
        }
    }
}
