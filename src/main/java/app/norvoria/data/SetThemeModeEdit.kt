package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences
import app.norvoria.core.ThemeMode

/**
 * One-edit write for the theme-mode selector. Stores the mode's [ThemeMode.name] (not the
 * ordinal).
 */
internal class SetThemeModeEdit(private val mode: ThemeMode) {
    operator fun invoke(preferences: MutablePreferences) {
        // Stored by name, so reordering ThemeMode constants keeps saved values; renaming one does
        // not.
        preferences[SettingsStore.THEME_MODE] = mode.name
    }
}
