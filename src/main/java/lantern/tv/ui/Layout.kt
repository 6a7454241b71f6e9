/*
 * Shared dp sizes and gaps for the TV screens, kept in one object so spacing stays consistent.
 */
package lantern.tv.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 10-foot UI geometry. OverscanH/V inset content from the screen edges.
 */
object Layout {
    val OverscanH: Dp = 48.dp
    val OverscanV: Dp = 27.dp
    val RowGap: Dp = 28.dp
    val TileGap: Dp = 12.dp
    val LabelGap: Dp = 10.dp
    val RailWidth: Dp = 230.dp
    val TileWidth: Dp = 100.dp
    val TileHeight: Dp = 150.dp
    val RailRowHeight: Dp = 42.dp
    /**
     * A plain Float rather than Dp; 1.06 enlarges by six percent.
     */
    const val FocusedScale = 1.06f
}
