package app.norvoria.ui

import app.norvoria.core.AccessConfig
import app.norvoria.data.SettingsStore

/** Persist a new access [config], leaving the store's other parameter at its default. */
class SetAccessAction(
    private val store: SettingsStore,
    private val config: AccessConfig,
) {
    /**
     * This suspends, so it must be called from inside a coroutine.
     */
    suspend operator fun invoke() {
        store.setAccess(config)
    }
}
