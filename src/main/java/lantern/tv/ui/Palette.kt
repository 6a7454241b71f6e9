/*
 * Central color constants, each built from a packed ARGB literal.
 */
package lantern.tv.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val Background = Color(0xFF09090B)
    val Surface = Color(0xFF18181B)
    val Rail = Color(0xFF111113)
    val RailActive = Color(0xFF27272A)
    val Text = Color(0xFFE4E4E7)
    val TextDim = Color(0xFFA1A1AA)
    /**
     * The toInt call selects Color's Int overload.
     */
    val Accent = Color(0xFF0F766E.toInt())
    val Error = Color(0xFFF87171)
    val Scrim = Color(0xE6000000)
}
