package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * One-edit write for the inspect-mode flag. Writes both values explicitly (enabled writes `true`,
 * disabled writes `false`) rather than removing the key.
 */
internal class SetInspectModeEdit(private val enabled: Boolean) {
    operator fun invoke(preferences: MutablePreferences) {
        // Both states are stored, so the key stays present after disabling.
        preferences[SettingsStore.INSPECT_MODE] = enabled
    }
}
