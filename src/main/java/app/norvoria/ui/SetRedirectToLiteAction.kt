/*
 * Fixes the flag when built, so switching the other way needs a new action.
 */
package app.norvoria.ui

import app.norvoria.data.SettingsStore

/** Toggle redirecting to Lite. */
class SetRedirectToLiteAction(
    private val store: SettingsStore,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        store.setRedirectToLite(enabled)
    }
}
