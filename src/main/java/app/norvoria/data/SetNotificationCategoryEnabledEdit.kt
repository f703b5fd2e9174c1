package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * One-edit write to the disabled-notification-category set managed by
 * [SettingsStore.setNotificationCategoryEnabled]. Disabling a category adds it to the set and
 * re-enabling removes it.
 */
internal class SetNotificationCategoryEnabledEdit(
    private val enabled: Boolean,
    private val id: String,
) {
    /**
     * `enabled` removes [id] from the disabled set, `!enabled` adds it; never touches other
     * categories' ids.
     */
    operator fun invoke(preferences: MutablePreferences) {
        // A missing key counts as an empty set.
        val current = preferences[SettingsStore.NOTIF_DISABLED] ?: emptySet()
        // Set arithmetic makes repeats no-ops: disabling twice, or enabling an id not present,
        // changes nothing.
        preferences[SettingsStore.NOTIF_DISABLED] = if (enabled) current - id else current + id
    }
}
