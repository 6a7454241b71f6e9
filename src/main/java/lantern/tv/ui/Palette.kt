/*
 * Central color constants, each built from a packed ARGB value; the accent is the brand colour.
 */
package lantern.tv.ui

import androidx.compose.ui.graphics.Color
import lantern.tv.BuildConfig

object Palette {
    val background = Color(0xFF09090B)
    val surface = Color(0xFF18181B)
    val rail = Color(0xFF111113)
    val railActive = Color(0xFF27272A)
    val text = Color(0xFFE4E4E7)
    val textDim = Color(0xFFA1A1AA)
    val accent = Color(BuildConfig.BRAND_ACCENT)
    val error = Color(0xFFF87171)
    val scrim = Color(0xE6000000)
    val focus = Color(0xFF5EEAD4)
    val panel = Color(0xFF18181B)
}
