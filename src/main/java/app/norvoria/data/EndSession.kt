/*
 * Drops one session from the stored session map and writes the rest back re-encoded.
 */
package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/** Ends a granted session early. */
internal fun endSession(
    prefs: MutablePreferences,
    key: String,
) {
    // Removing a key that is not present leaves the remaining entries unchanged.
    prefs[SettingsStore.SESSIONS] = SettingsStore.decodeCounts(prefs[SettingsStore.SESSIONS]) { it.toLongOrNull() }
        .minus(key)
        .let { SettingsStore.encodeCounts(it) }
}
