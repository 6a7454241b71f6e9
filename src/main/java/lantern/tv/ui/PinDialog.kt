/*
 * Shows a full-screen parental PIN prompt, collecting four digits from an on-screen keypad and
 * checking them with Api.unlock as soon as the fourth is entered. Each card click goes through
 * press, which edits the code state and calls submit on the fourth digit. On success, submit calls
 * Gate.unlock and then onUnlocked; on a rejection or exception it clears the code and shows a
 * message. The busy flag blocks key presses while a check is running, and Back calls onDismiss.
 */
package lantern.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import lantern.tv.data.Api
import lantern.tv.data.Gate

// A 3x4 numpad with native D-pad focus.
@Composable
fun PinDialog(onUnlocked: () -> Unit, onDismiss: () -> Unit) {
    // Holds the digits typed so far; press keeps it at four characters or fewer.
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val first = remember { FocusRequester() }

    // Runs once on first composition and puts focus on the top-left "1" key, giving the D-pad a
    // starting point.
    LaunchedEffect(Unit) { first.requestFocus() }
    BackHandler(onBack = onDismiss)

    // Sets busy before launching so no further presses land while the request is pending. busy is
    // cleared after both the success and failure paths, because the catch block handles every
    // Exception.
    fun submit(pin: String) {
        busy.value = true
        scope.launch {
            try {
                val r = Api.unlock(pin)
                if (r.ok) {
                    Gate.unlock()
                    onUnlocked()
                } else {
                    error.value = "Incorrect PIN"
                    code.value = ""
                }
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message, so the error line is
                // never left blank after a failure.
                error.value = e.message ?: e.toString()
                code.value = ""
            }
            busy.value = false
        }
    }

    fun press(key: String) {
        // Ignores Del and Clear as well as digits while busy, so the code cannot change during a
        // check.
        if (busy.value) return
        when (key) {
            "Del" -> { code.value = code.value.dropLast(1); error.value = "" }
            "Clear" -> { code.value = ""; error.value = "" }
            else -> {
                // Drops extra digits: with "123", pressing 4 gives "1234" and triggers submit, and
                // any later digit returns here until the code is cleared.
                if (code.value.length >= 4) return
                error.value = ""
                code.value += key
                if (code.value.length == 4) submit(code.value)
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(Palette.scrim),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Enter Parental PIN",
                color = Palette.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))
            // Draws one "*" per entered digit and "-" for each empty slot, so "12" renders as "* *
            // - -".
            Text(
                (0 until 4)
                    .joinToString(" ") { i -> if (i < code.value.length) "*" else "-" },
                color = Palette.text,
                fontSize = 26.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Shows "Checking…" during a request. The color follows only error, so the text is dim
            // whenever no error is set.
            Text(
                if (busy.value) "Checking…" else error.value,
                color = if (error.value.isEmpty()) Palette.textDim else Palette.error,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))

            // chunked(3) splits the twelve keys into four rows of three, leaving Clear, 0 and Del
            // on the bottom row.
            val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "Clear", "0", "Del")
            keys.chunked(3).forEachIndexed { r, rowKeys ->
                Row {
                    rowKeys.forEachIndexed { c, k ->
                        Card(
                            onClick = { press(k) },
                            modifier = Modifier
                                .padding(4.dp)
                                .size(64.dp, 46.dp)
                                .then(if (r == 0 && c == 0) Modifier.focusRequester(first) else Modifier),
                            colors = CardDefaults.colors(
                                containerColor = Palette.railActive,
                                focusedContainerColor = Palette.accent,
                            ),
                            scale = CardDefaults.scale(focusedScale = 1.08f),
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(k, color = Palette.text, fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Press Back to cancel", color = Palette.textDim, fontSize = 12.sp)
        }
    }
}
