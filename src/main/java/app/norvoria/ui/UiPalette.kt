/*
 * Holds one theme's colours as an immutable value, with isDark as a flag and two getters that
 * compute their colours instead of storing them.
 */
package app.norvoria.ui

import androidx.compose.ui.graphics.Color

data class UiPalette(
    val isDark: Boolean,
    val background: Color,
    val card: Color,
    val cardBorder: Color,
    val barTint: Color,
    val glassBarTint: Color,
    val barFallback: Color,
    val label: Color,
    val secondary: Color,
    val tertiary: Color,
    val separator: Color,
    val fill: Color,
    val bar: Color,
    val accent: Color,
    val onAccent: Color,
    val segmentThumb: Color,
    val warning: Color,
    val danger: Color
) {
    /**
     * This is always white, whatever isDark or accent is, and as a body property it is left out of
     * equals, copy and toString.
     */
    val onAccentThumb: Color get() = Color.White

    /** Fill of a grouped list's cells: the card colour. */
    val groupedCell: Color get() = card
}
