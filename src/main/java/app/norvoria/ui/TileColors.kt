package app.norvoria.ui

import androidx.compose.ui.graphics.Color

/** Fixed tile colours, shared by both themes. */
object TileColors {
    /**
     * These are not read from LocalPalette, so switching themes never changes them.
     */
    val Day = Color(0xFFB9CFFF)
    val Night = Color(0xFF1F2A66)
    val Empty = Color(0xFFFFC9DC)
    val Done = Color(0xFFC6F0DA)
    val Sun = Color(0xFFFFE680)
}
