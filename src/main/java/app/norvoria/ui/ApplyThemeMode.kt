package app.norvoria.ui

import app.norvoria.core.ThemeMode
import app.norvoria.data.SettingsStore

// Persists the theme mode chosen from the theme row.
internal suspend fun applyThemeMode(store: SettingsStore, mode: ThemeMode) {
    store.setThemeMode(mode)
}
