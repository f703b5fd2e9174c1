package app.norvoria.data

import androidx.datastore.preferences.core.MutablePreferences

/** Grants an extended session for [key], dropping any expired ones, clamped 1–10 min. */
internal fun grantSession(
    prefs: MutablePreferences,
    key: String,
    now: Long,
    minutes: Int,
) {
    // Sessions ending at or before now are pruned on every grant.
    val live = SettingsStore.decodeCounts(prefs[SettingsStore.SESSIONS]) { it.toLongOrNull() }
        .filterValues { it > now }
    // 30 minutes clamps to 10: end is now + 600_000 ms.
    prefs[SettingsStore.SESSIONS] = SettingsStore.encodeCounts(
        live + (key to now + minutes.coerceIn(1, 10) * 60_000L),
    )
}
