/*
 * Clears the stored pause end; removing an absent key changes nothing.
 */
package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/** Lifts a pause. */
internal fun resume(prefs: MutablePreferences) {
    prefs.remove(SettingsStore.PAUSED_UNTIL)
}
