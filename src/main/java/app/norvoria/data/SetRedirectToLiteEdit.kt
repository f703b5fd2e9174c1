package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * One-edit write for the redirect-to-Lite flag ([SettingsStore.REDIRECT_LITE]).
 */
internal class SetRedirectToLiteEdit(private val enabled: Boolean) {
    operator fun invoke(preferences: MutablePreferences) {
        // Stores false explicitly, so the key stays present after disabling.
        preferences[SettingsStore.REDIRECT_LITE] = enabled
    }
}
