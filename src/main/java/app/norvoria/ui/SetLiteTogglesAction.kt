/*
 * Keeps one LiteToggles value and saves it through the store each time invoke runs, from a
 * coroutine.
 */
package app.norvoria.ui

import app.norvoria.data.SettingsStore
import app.norvoria.lite.LiteToggles

/** Save the Lite feature toggles. */
class SetLiteTogglesAction(
    private val store: SettingsStore,
    private val toggles: LiteToggles,
) {
    suspend operator fun invoke() {
        store.setLiteToggles(toggles)
    }
}
