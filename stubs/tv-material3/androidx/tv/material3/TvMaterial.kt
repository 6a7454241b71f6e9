/*
 * Stand-in for androidx.tv.material3 (androidx.tv:tv-material), which no registry here serves.
 * It covers only the members and parameters the app's screens call: Card, CardDefaults.colors /
 * scale / border, Border and Text, and hands the work on to Compose foundation and material3.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text as M3Text

// TV material's default scheme is the dark one.
private val TvScheme = darkColorScheme()
private val CardShape = RoundedCornerShape(8.dp)

class Border(val border: BorderStroke, val shape: Shape = RoundedCornerShape(4.dp))

class CardColors internal constructor(val containerColor: Color, val contentColor: Color, val focusedContainerColor: Color)

class CardScale internal constructor(val scale: Float, val focusedScale: Float)

class CardBorder internal constructor(val border: Border?, val focusedBorder: Border?)

object CardDefaults {
    // Defaults come from a fixed dark scheme, and there is no focused or pressed content colour,
    // so content keeps one colour in every state; the library reads the TV MaterialTheme's scheme
    // and offers focusedContentColor and pressedContentColor.
    @Composable
    fun colors(
        containerColor: Color = TvScheme.surfaceVariant,
        contentColor: Color = TvScheme.contentColorFor(containerColor).takeOrElse { LocalContentColor.current },
        focusedContainerColor: Color = containerColor,
    ) = CardColors(containerColor, contentColor, focusedContainerColor)

    // The unfocused scale is fixed at 1f and there is no pressed scale, unlike the library's
    // scale(), which takes both as parameters.
    fun scale(focusedScale: Float = 1.1f) = CardScale(1f, focusedScale)

    fun border(
        border: Border? = null,
        focusedBorder: Border? = Border(BorderStroke(3.dp, TvScheme.outline), CardShape),
    ) = CardBorder(border, focusedBorder)
}

/**
 * A focusable, clickable surface: D-pad centre, Enter or NumPad Enter (press and release on it), a tap
 * or the semantics click action call [onClick]. While focused it draws the focused colour, scale and border.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val click by rememberUpdatedState(onClick)
    var focused by remember { mutableStateOf(false) }
    // Here pressed only gates the click on key release; unlike the library, the card draws no
    // pressed colour, scale or border.
    var pressed by remember { mutableStateOf(false) }
    val s = if (focused) scale.focusedScale else scale.scale
    val edge = if (focused) border.focusedBorder else border.border
    Box(
        modifier
            .graphicsLayer { scaleX = s; scaleY = s }
            .onFocusChanged { focused = it.isFocused; if (!it.isFocused) pressed = false }
            .onKeyEvent {
                if (it.key != Key.DirectionCenter && it.key != Key.Enter && it.key != Key.NumPadEnter) return@onKeyEvent false
                when (it.type) {
                    KeyEventType.KeyDown -> pressed = true
                    KeyEventType.KeyUp -> if (pressed) { pressed = false; click() }
                }
                true
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { click(); true }
            }
            .pointerInput(Unit) { detectTapGestures { click() } }
            .focusable()
            .then(if (edge != null) Modifier.border(edge.border, edge.shape) else Modifier)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, CardShape)
            .clip(CardShape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
            Column(content = content)
        }
    }
}

/** Text in the given style; with no colour given it takes LocalContentColor (a Card's content colour). */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) = M3Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    textAlign = textAlign,
    lineHeight = lineHeight,
    overflow = overflow,
    maxLines = maxLines,
)
