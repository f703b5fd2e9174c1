package app.norvoria.ui

import app.norvoria.data.SettingsStore

/** Resume after a pause. */
class ResumeAction(private val store: SettingsStore) {
    /**
     * No state is kept here, so each call forwards one resume request.
     */
    suspend operator fun invoke() {
        store.resume()
    }
}
