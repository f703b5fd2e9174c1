package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/** Sets/clears the Future-Self note (trimmed, at most 160 chars) then its optional voice time. */
internal fun setFutureSelf(prefs: MutablePreferences, text: String, voiceAtMillis: Long) {
    // Trimming first lets all 160 chars hold content; blank input clears the note.
    val note = text.trim().take(SettingsStore.FUTURE_MAX)
    if (note.isEmpty()) prefs.remove(SettingsStore.FUTURE_TEXT)
    else prefs[SettingsStore.FUTURE_TEXT] = note
    // Zero or negative clears the voice time.
    if (voiceAtMillis > 0) prefs[SettingsStore.FUTURE_VOICE_AT] = voiceAtMillis
    else prefs.remove(SettingsStore.FUTURE_VOICE_AT)
}
