/*
 * Builds the TV licensing screens: a paywall shown while access is cooling down, a countdown chip
 * for the free preview, and a license screen that either offers key activation or shows the
 * licensed state with a remove button. Paywall and the unlicensed branch of LicenseScreen share
 * LicensePane, which keeps the typed key and status, calls License.activate in a coroutine, and
 * calls onChanged on success so the caller can read access again. The countdowns come from
 * remaining, which reads License.now once a second, so Paywall and PreviewChip recompose every
 * second. A QR code of License.checkoutUrl is drawn only when that URL is not blank.
 */
package lantern.tv.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lantern.tv.R
import lantern.tv.data.Access
import lantern.tv.data.License

/**
 * Full-screen pane shown once the free time is used up, with the minutes until the app opens
 * again and a button that closes the app.
 */
@Composable
fun Paywall(cooldownEnds: Long, onChanged: () -> Unit) {
    // A safe cast, so a context that is not an Activity gives null, and the close button then does
    // nothing.
    val activity = LocalContext.current as? Activity
    val app = stringResource(R.string.app_name)
    // Rounds up to whole minutes: 61,000 ms left gives 2. Any value of 1 or less, including 0 once
    // the time has passed, is shown as "under a minute".
    val minutes = minutesUntil(cooldownEnds)
    Box(Modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.TopStart) {
        LicensePane(
            title = "Your free trial has ended",
            body = "$app still opens for ${minutes(5)} in every ${span(60)}, and that time is used " +
                "up for now. It opens again in ${if (minutes <= 1) "under a minute" else "$minutes minutes"}.",
            onChanged = onChanged,
        ) {
            // Passed as LicensePane's content, so it sits in the row to the right of Activate.
            Button("Close $app", width = 200.dp, onClick = { activity?.finish() })
        }
    }
}

/** The free preview countdown chip. */
@Composable
fun PreviewChip(cooldownEnds: Long, modifier: Modifier = Modifier) {
    val left = remaining(cooldownEnds)
    // Rounds up to whole seconds so the chip reaches 0:00 only when no time is left: 1 ms gives 1
    // second, and 125,000 ms gives "2:05".
    val seconds = (left + 999) / 1000
    Text(
        text = "Free preview · %d:%02d left".format(seconds / 60, seconds % 60),
        modifier = modifier
            .padding(top = Layout.overscanV, end = Layout.overscanH)
            .background(Palette.scrim, RoundedCornerShape(4.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = Palette.text,
        fontSize = 12.sp,
    )
}

/**
 * Shows the activation pane for any access other than Access.Licensed. For a licensed TV it shows
 * the key hint and a button that deactivates the license.
 */
@Composable
fun LicenseScreen(
    access: Access,
    onChanged: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sends system back presses to onBack for as long as this screen is composed.
    BackHandler(onBack = onBack)

    val scope = rememberCoroutineScope()
    // Message from the last failed removal. An empty string hides the error line.
    var error by remember { mutableStateOf("") }
    var removing by remember { mutableStateOf(false) }
    val removeFocus = remember { FocusRequester() }

    Box(modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.TopStart) {
        if (access != Access.Licensed) {
            // Trial access adds the remaining days to the text. Any other unlicensed access gets
            // the ended-trial text.
            LicensePane(
                title = "License",
                body = if (access is Access.Trial) {
                    "Free trial — ${days(access.daysLeft)} left. After that the app opens " +
                        "for ${minutes(5)} in every " +
                        "${span(60)} until it has a license."
                } else {
                    "The free trial has ended. The app opens for " +
                        "${minutes(5)} in every " +
                        "${span(60)} until it has a license."
                },
                onChanged = onChanged,
            )
        } else {
            Column(
                modifier = Modifier.padding(horizontal = Layout.overscanH, vertical = Layout.overscanV),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Moves focus to the remove button on first composition. runCatching keeps a focus
                // request that throws, such as one made before the requester is attached, from
                // crashing the screen.
                LaunchedEffect(Unit) { runCatching { removeFocus.requestFocus() } }

                Text("License", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                Text(
                    "This TV is licensed with the key ending in ${License.keyHint}. Thank you!",
                    color = Palette.text,
                    fontSize = 15.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "To use the key on a different TV, remove it from this one first.",
                    color = Palette.textDim,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(18.dp))
                Button(
                    if (removing) "Removing…" else "Remove license from this TV",
                    width = 300.dp,
                    modifier = Modifier.focusRequester(removeFocus),
                ) {
                    // Ignores presses while a removal is running; removing is cleared whether
                    // License.deactivate succeeded or threw.
                    if (!removing) {
                        // Set before the coroutine starts, so a second press that arrives before
                        // the removal finishes is ignored.
                        removing = true
                        scope.launch {
                            try {
                                License.deactivate()
                                // Runs only after deactivate returns without throwing, so the
                                // caller re-reads access and can switch to the unlicensed pane.
                                onChanged()
                            } catch (e: Exception) {
                                // Falls back to toString when the exception has no message, so the
                                // error line is never left blank after a failure.
                                error = e.message ?: e.toString()
                            }
                            removing = false
                        }
                    }
                }
                if (error.isNotEmpty()) {
                    Text(
                        error,
                        modifier = Modifier.padding(top = 14.dp),
                        color = Palette.error,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/**
 * The shared license pane. [title] and [body] are screen-specific copy; [content] goes in the row
 * next to the Activate button.
 */
@Composable
private fun LicensePane(
    title: String,
    body: String,
    onChanged: () -> Unit,
    content: @Composable () -> Unit = {},
) {
    var key by remember { mutableStateOf("") }
    // Starts with License.lapsed, so a lapse message, if there is one, shows as soon as the pane
    // opens.
    var status by remember { mutableStateOf(License.lapsed) }
    var checking by remember { mutableStateOf(false) }
    // A non-empty lapse message starts in the error colour. The flag is cleared when the next
    // activation attempt begins.
    var failed by remember { mutableStateOf(License.lapsed.isNotEmpty()) }

    val scope = rememberCoroutineScope()
    val keyFocus = remember { FocusRequester() }
    val checkoutUrl = License.checkoutUrl

    // Puts focus on the key field so the remote can start typing at once.
    LaunchedEffect(Unit) { runCatching { keyFocus.requestFocus() } }

    // Re-entry is blocked while a check is running. The key goes to License.activate exactly as
    // typed, with no trimming or empty check here. On success onChanged is called; on failure the
    // exception text becomes the status in the error colour. Either way checking is cleared
    // afterwards, which unlocks the button.
    fun activate() {
        if (checking) return
        checking = true
        failed = false
        status = "Checking the key…"
        scope.launch {
            try {
                License.activate(key)
                onChanged()
            } catch (e: Exception) {
                failed = true
                status = e.message ?: e.toString()
            }
            checking = false
        }
    }

    // The text and controls column takes all width left over by the QR column on the right, with
    // 40 dp between them.
    Row(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = Layout.overscanH, vertical = Layout.overscanV),
        horizontalArrangement = Arrangement.spacedBy(40.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            Text(body, color = Palette.text, fontSize = 15.sp)
            Spacer(Modifier.height(10.dp))
            // Only mentions scanning when a checkout URL exists, which matches the QR column that
            // is drawn below.
            Text(
                if (checkoutUrl.isBlank()) {
                    "Enter the license key from your receipt to unlock the app on this TV."
                } else {
                    "Scan the code with your phone to buy a license, then enter the key from your receipt here."
                },
                color = Palette.textDim,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(18.dp))

            Field(
                label = "License key",
                value = key,
                placeholder = "From your receipt email",
                modifier = Modifier.focusRequester(keyFocus),
                onChange = { key = it },
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(if (checking) "Checking…" else "Activate", width = 200.dp) { activate() }
                // Screen-specific buttons, such as Paywall's close button. LicenseScreen passes
                // none, so the row holds only Activate.
                content()
            }

            if (status.isNotEmpty()) {
                // The colour reflects the last outcome: red after a failure or lapse, dim while
                // checking.
                Text(
                    status,
                    modifier = Modifier.padding(top = 14.dp),
                    color = if (failed) Palette.error else Palette.textDim,
                    fontSize = 13.sp,
                )
            }
        }
        if (checkoutUrl.isNotBlank()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                QrCode(checkoutUrl, Modifier.size(200.dp))
                Spacer(Modifier.height(10.dp))
                Text(
                    checkoutUrl.substringAfter("://").substringBefore('?').trimEnd('/'),
                    modifier = Modifier.widthIn(max = 240.dp),
                    color = Palette.textDim,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** A fixed-size card button: railActive at rest, accent when focused. */
@Composable
private fun Button(
    label: String,
    width: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A TV Card provides focus handling and click handling for the D-pad. Height is fixed at 44
    // dp, and focus grows the button by 4% and switches it to the accent colour.
    Card(
        onClick = onClick,
        modifier = modifier.size(width, 44.dp),
        colors = CardDefaults.colors(
            containerColor = Palette.railActive,
            focusedContainerColor = Palette.accent,
        ),
        scale = CardDefaults.scale(
            focusedScale = 1.04f,
        ),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(label, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Renders [content] as a QR code, drawn from the bit matrix. */
@Composable
private fun QrCode(content: String, modifier: Modifier = Modifier) {
    // Encoded again only when content changes. A width and height of 0 let ZXing return the
    // smallest matrix, and MARGIN adds a 2-module quiet zone inside it.
    val matrix = remember(content) {
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    }
    // The white background forms the light modules and the quiet zone. Only dark modules are drawn
    // on top of it.
    Canvas(modifier.background(Color.White)) {
        // Sized from the shorter side and the matrix width so the square code fits. A 29-wide
        // matrix on a 580 px canvas gives 20 px cells.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // True marks a dark module.
                if (matrix[x, y]) {
                    // Cells are drawn half a pixel larger so neighbours overlap.
                    drawRect(
                        Color.Black,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}

/** Milliseconds left on [cooldownEnds], recomputed once a second. */
@Composable
private fun remaining(cooldownEnds: Long): Long {
    // The initial value is computed at once so the first frame is already correct. Keying on
    // cooldownEnds restarts the loop when the end time changes, and the loop stops when the caller
    // leaves composition. Values are clamped so an end time in the past gives 0, never a negative
    // number.
    val left by produceState(initialValue = (cooldownEnds - License.now()).coerceAtLeast(0L), cooldownEnds) {
        while (true) {
            value = (cooldownEnds - License.now()).coerceAtLeast(0L)
            delay(1000)
        }
    }
    return left
}

/**
 * Rounds milliseconds up to minutes: 1 ms gives 1, and 60,001 ms gives 2.
 */
@Composable
private fun minutesUntil(cooldownEnds: Long): Int = ((remaining(cooldownEnds) + 59_999) / 60_000).toInt()

/**
 * Chooses singular or plural. 0 gives "0 days".
 */
private fun days(n: Int) = if (n == 1) "1 day" else "$n days"

/** "minute", "hour" or "N minutes". */
private fun span(minutes: Int): String = when (minutes) {
    1 -> "minute"
    // Lets callers write "every hour" rather than "every 60 minutes".
    60 -> "hour"
    else -> "$minutes minutes"
}

/**
 * Same pluralisation as days, for minutes.
 */
private fun minutes(n: Int) = if (n == 1) "1 minute" else "$n minutes"
