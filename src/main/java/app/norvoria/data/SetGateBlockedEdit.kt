package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * One-edit write for the [SettingsStore.GATE_BLOCKED] flag.
 */
internal class SetGateBlockedEdit(private val blocked: Boolean) {
    /** Writes [blocked], or removes the key entirely when it is `false`. */
    operator fun invoke(preferences: MutablePreferences) {
        // Removing rather than storing false means the key exists only while blocked.
        if (blocked) {
            preferences[SettingsStore.GATE_BLOCKED] = true
        } else {
            preferences.remove(SettingsStore.GATE_BLOCKED)
        }
    }
}
