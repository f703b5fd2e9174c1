package app.norvoria.ui

import app.norvoria.data.SettingsStore

/** Pause using the store's default parameters. */
class PauseAction(
    private val store: SettingsStore,
) {
    /**
     * No state is kept here, so each call forwards another pause request.
     */
    suspend operator fun invoke() {
        store.pause()
    }
}
