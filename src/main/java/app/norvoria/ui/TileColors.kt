package app.norvoria.ui

import androidx.compose.ui.graphics.Color

/** Fixed tile colours, shared by both themes. */
object TileColors {
    /**
     * These are not read from LocalPalette, so switching themes never changes them.
     */
    val day = Color(0xFFB9CFFF)
    val night = Color(0xFF1F2A66)
    val empty = Color(0xFFFFC9DC)
    val done = Color(0xFFC6F0DA)
    val sun = Color(0xFFFFE680)
}
