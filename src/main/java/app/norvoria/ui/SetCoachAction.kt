/*
 * Captures one Coach when built and hands it to the store on each invoke.
 */
package app.norvoria.ui

import app.norvoria.core.Coach
import app.norvoria.data.SettingsStore

/** Apply new coach settings. */
class SetCoachAction(
    private val store: SettingsStore,
    private val coach: Coach,
) {
    suspend operator fun invoke() {
        store.setCoach(coach)
    }
}
