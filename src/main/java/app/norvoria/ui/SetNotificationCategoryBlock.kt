/*
 * Launches a coroutine on scope that stores whether notification category id is enabled, returning
 * without waiting for the write.
 */
package app.norvoria.ui

import app.norvoria.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun SetNotificationCategoryBlock(scope: CoroutineScope, store: SettingsStore, id: String, enabled: Boolean) {
    scope.launch { store.setNotificationCategoryEnabled(id, enabled) }
}
