package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/** Marks onboarding complete, storing how the app was found if given. */
internal fun finishOnboarding(
    prefs: MutablePreferences,
    foundVia: String?,
) {
    prefs[SettingsStore.ONBOARDED] = true
    // A null source keeps any earlier stored value instead of clearing it.
    if (foundVia != null) prefs[SettingsStore.FOUND_VIA] = foundVia
}
