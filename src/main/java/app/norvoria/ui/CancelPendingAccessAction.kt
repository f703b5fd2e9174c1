package app.norvoria.ui

import app.norvoria.data.SettingsStore

/** Cancel a pending access change. */
class CancelPendingAccessAction(
    private val store: SettingsStore,
) {
    /**
     * This takes no arguments, so every call sends the same cancel request.
     */
    suspend operator fun invoke() {
        store.cancelPendingAccess()
    }
}
