package app.norvoria.ui

/** What the Notifications screen renders: whether access is granted and per-category counts. */
data class NotificationsUi(
    val accessGranted: Boolean,
    val categories: List<NotificationCategoryRow>,
    val removedToday: Int,
) {
    /** Week total summed from the per-category rows. */
    val removedWeek: Int get() = categories.sumOf { it.removedWeek }
}
