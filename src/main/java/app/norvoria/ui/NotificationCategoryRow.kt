/*
 * Immutable row values; the data class supplies field-based equality and copy.
 */
package app.norvoria.ui

data class NotificationCategoryRow(
    val id: String,
    val label: String,
    val shortLabel: String,
    val description: String,
    val enabled: Boolean,
    val removedWeek: Int,
)
