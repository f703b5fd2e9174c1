package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences
import app.norvoria.core.StepDay
import java.time.LocalDate

/** Records the step counter; only writes when the day or base changed or steps grew by at least 50. */
internal fun recordSteps(
    prefs: MutablePreferences,
    counter: Long,
    today: LocalDate,
) {
    val prior = StepDay.decode(prefs[SettingsStore.STEP_DAY])
    val updated = StepDay.updated(prior, counter, today.toString())
    // Gains under 50 steps are skipped, so stored steps may lag the counter by up to 49.
    if (prior == null || prior.date != updated.date ||
        updated.steps - prior.steps >= SettingsStore.STEP_WRITE_EVERY || updated.base != prior.base
    ) {
        prefs[SettingsStore.STEP_DAY] = updated.encode()
    }
}
