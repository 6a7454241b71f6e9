package lantern.tv.ui

import androidx.compose.ui.graphics.Color

/** A small, stable palette for monogram tiles. */
val monogramColours: List<Color> =
    listOf(
        Color(0xFF7F1D1D), Color(0xFF7C2D12), Color(0xFF713F12), Color(0xFF14532D),
        Color(0xFF064E3B), Color(0xFF134E4A), Color(0xFF164E63), Color(0xFF1E3A8A),
        Color(0xFF312E81), Color(0xFF4C1D95), Color(0xFF581C87), Color(0xFF831843),
    )
