package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences
import app.norvoria.lite.LiteToggles

/**
 * One-edit write for the Lite per-surface switches, stored as named booleans
 * ([SettingsStore.liteKey]).
 */
internal class SetLiteTogglesEdit(private val toggles: LiteToggles) {
    /**
     * Writes every switch under its [SettingsStore.liteKey].
     */
    operator fun invoke(preferences: MutablePreferences) {
        // False is written, not removed; keys for surfaces not yielded by entries() keep their
        // stored values.
        for ((surface, on) in toggles.entries()) preferences[SettingsStore.liteKey(surface)] = on
    }
}
