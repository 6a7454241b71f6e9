/*
 * Shared dp sizes and gaps for the TV screens, kept in one object so spacing stays consistent.
 */
package lantern.tv.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 10-foot UI geometry. overscanH/V inset content from the screen edges.
 */
object Layout {
    val overscanH: Dp = 48.dp
    val overscanV: Dp = 27.dp
    val rowGap: Dp = 28.dp
    val tileGap: Dp = 12.dp
    val labelGap: Dp = 10.dp
    val railWidth: Dp = 230.dp
    val tileWidth: Dp = 100.dp
    val tileHeight: Dp = 150.dp
    val railRowHeight: Dp = 42.dp
    /**
     * A plain Float rather than Dp; 1.06 enlarges by six percent.
     */
    const val FocusedScale = 1.06f
}
