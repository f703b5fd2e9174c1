package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences
import app.norvoria.core.Entry
import app.norvoria.core.EntryLog

/** Writes the user's answer for a check-in entry back into the entry log. */
internal fun answerCheckIn(
    prefs: MutablePreferences,
    entry: Entry,
    kept: Boolean,
) {
    // Rewrites the whole log: decodes the stored string, marks this entry answered, re-encodes it.
    prefs[SettingsStore.ENTRIES] = EntryLog.encode(
        EntryLog.answered(EntryLog.decode(prefs[SettingsStore.ENTRIES]), entry, kept),
    )
}
