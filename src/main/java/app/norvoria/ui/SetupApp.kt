package app.norvoria.ui

import androidx.compose.ui.graphics.ImageBitmap

/** An app shown during setup, with its icon if available and whether it is installed. */
data class SetupApp(
    val key: String,
    val label: String,
    val icon: ImageBitmap?,
    val installed: Boolean,
)
