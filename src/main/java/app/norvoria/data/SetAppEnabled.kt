package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/** Removes [key] from the disabled apps when enabled, adds it otherwise. */
internal fun setAppEnabled(
    prefs: MutablePreferences,
    enabled: Boolean,
    key: String,
) {
    val disabled = prefs[SettingsStore.DISABLED_APPS] ?: emptySet()
    // Set arithmetic makes repeats no-ops; enabling the last one stores an empty set.
    prefs[SettingsStore.DISABLED_APPS] = if (enabled) disabled - key else disabled + key
}
