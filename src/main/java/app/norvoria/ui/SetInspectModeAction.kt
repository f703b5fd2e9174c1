/*
 * Captures the flag when built, and each invoke writes that same value through the store.
 */
package app.norvoria.ui

import app.norvoria.data.SettingsStore

/** Toggle inspect mode. */
class SetInspectModeAction(
    private val store: SettingsStore,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        store.setInspectMode(enabled)
    }
}
