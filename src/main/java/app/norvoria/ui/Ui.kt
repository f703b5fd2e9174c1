package app.norvoria.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * One home for the app's visual language: the palette, the two shapes, and
 * the spacing.
 */
object Ui {
    /** Read as `Ui.colors` in a composable, like `MaterialTheme.colorScheme`. */
    val colors: UiPalette @Composable get() = LocalPalette.current

    /**
     * Cards and Tile clip to this shape.
     */
    val cardShape = RoundedCornerShape(24.dp)
    val controlShape = RoundedCornerShape(14.dp)

    val screenPadding = 20.dp
    val cardPadding = 0.dp
}
