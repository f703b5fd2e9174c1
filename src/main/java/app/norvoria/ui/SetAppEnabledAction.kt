package app.norvoria.ui

import app.norvoria.data.SettingsStore

/** Enable or disable the app stored under [key]. */
class SetAppEnabledAction(
    private val store: SettingsStore,
    private val key: String,
    private val enabled: Boolean,
) {
    /**
     * The key is passed unchanged, and repeat calls resend the same flag.
     */
    suspend operator fun invoke() {
        store.setAppEnabled(key, enabled)
    }
}
