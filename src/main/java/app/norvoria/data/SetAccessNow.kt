package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences
import app.norvoria.core.AccessConfig

/** Applies the access config now, clearing any pending one. */
internal fun setAccessNow(prefs: MutablePreferences, config: AccessConfig) {
    prefs[SettingsStore.ACCESS] = config.encode()
    // Pending is cleared in the same edit, leaving only the applied config.
    prefs.remove(SettingsStore.ACCESS_PENDING)
}
