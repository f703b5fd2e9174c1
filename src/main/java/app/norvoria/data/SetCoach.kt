/*
 * Stores the coach in its encoded form, overwriting any previous one.
 */
package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences
import app.norvoria.core.Coach

/** Sets the coach. */
internal fun setCoach(prefs: MutablePreferences, coach: Coach) {
    prefs[SettingsStore.COACH] = coach.encode()
}
