/*
 * One app row for the UI: key, label, optional icon, install state, a required main toggle, and
 * block counts for today and the week.
 */
package app.norvoria.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * The second and third toggles are optional: their titles default to null, their keys to empty
 * strings and their states to off.
 */
data class AppRow(
    val key: String,
    val label: String,
    val icon: ImageBitmap?,
    val installed: Boolean,
    val blockTitle: String,
    val blockSubtitle: String,
    val enabled: Boolean,
    /** Segundo interruptor, opcional. */
    val feedTitle: String? = null,
    val feedSubtitle: String? = null,
    val feedKey: String = "",
    val feedEnabled: Boolean = false,
    /** Tercer interruptor, opcional. */
    val hideTitle: String? = null,
    val hideKey: String = "",
    val hideEnabled: Boolean = false,

    val blocksToday: Int,
    val blocksWeek: Int,
)
