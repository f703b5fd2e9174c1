/*
 * Saves the access config and then marks onboarding finished, in that order, inside one launched
 * coroutine; the function returns without waiting for either write.
 */
package app.norvoria.ui

import app.norvoria.core.AccessConfig
import app.norvoria.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun FinishOnboardingBlock(
    scope: CoroutineScope,
    store: SettingsStore,
    config: AccessConfig,
    foundVia: String,
) {
    scope.launch {
        store.setAccessNow(config)
        store.finishOnboarding(foundVia)
    }
}
