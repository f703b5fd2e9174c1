/*
 * Turns the Preferences DataStore into a stream of decoded Settings snapshots and applies each
 * change as one edit transaction. Reads go through settings: store.data is mapped with toSettings,
 * where every missing key falls back to a default. Most mutators that depend on current state
 * decode Settings inside the same edit block, ask AccessPolicy, EntryLog, StepDay or BlockHistory
 * for the new value, and write it back encoded. Several fields are stored as strings: by the core
 * types' own encode and decode, or as comma-joined key=value pairs through encodeCounts and
 * decodeCounts.
 */
package app.norvoria.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.norvoria.core.AccessConfig
import app.norvoria.core.AccessPolicy
import app.norvoria.core.BlockHistory
import app.norvoria.core.Coach
import app.norvoria.core.Entrance
import app.norvoria.core.Entry
import app.norvoria.core.EntryLog
import app.norvoria.core.PendingAccess
import app.norvoria.core.Settings
import app.norvoria.core.StepDay
import app.norvoria.core.ThemeMode
import app.norvoria.lite.LiteToggles
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.time.LocalDate
import java.time.LocalDateTime

/** Reads and writes [Settings] through the shared Preferences DataStore. */
class SettingsStore(context: Context) {

    private val store: DataStore<Preferences> = SharedDataStore.get(context)

    /**
     * The catch sits before map, so it only sees errors from store.data; an exception thrown
     * inside toSettings is not caught here. After catch emits, the upstream has ended, so this
     * flow then completes and sends no further updates. distinctUntilChanged compares decoded
     * Settings with equals, so an edit that changes no decoded field emits nothing.
     */
    val settings: Flow<Settings> = store.data
        .catch { error ->
            // A failed read falls back to defaults.
            Log.w("SettingsStore", "Failed reading settings — using defaults", error)
            // Empty preferences make every field take its fallback, so onboarded also reads false
            // here.
            emit(emptyPreferences())
        }
        .map { it.toSettings() }
        .distinctUntilChanged()

    /**
     * Each key has its own fallback: an unknown or absent theme name gives LIGHT, and undecodable
     * access gives AccessConfig(). When ONBOARDED is absent, a store holding any key at all counts
     * as onboarded; only a fully empty store reads as not onboarded. Sessions are parsed as Long
     * and pauses as Int, and pairs that fail to parse are dropped.
     */
    internal fun Preferences.toSettings() = Settings(
        disabledApps = get(DISABLED_APPS) ?: emptySet(),
        pausedUntilMs = get(PAUSED_UNTIL) ?: 0L,
        inspectMode = get(INSPECT_MODE) ?: false,
        history = history(),
        themeMode = ThemeMode.entries
            .firstOrNull { it.name == get(THEME_MODE) }
            ?: ThemeMode.LIGHT,
        lite = LiteToggles.from { k, fallback -> get(liteKey(k)) ?: fallback },
        liteHistory = liteHistory(),
        redirectToLite = get(REDIRECT_LITE) ?: false,
        disabledNotificationCategories = get(NOTIF_DISABLED) ?: emptySet(),
        notificationHistory = notificationHistory(),
        access = AccessConfig.decode(this[ACCESS]) ?: AccessConfig(),
        pendingAccess = PendingAccess.decode(this[ACCESS_PENDING]),
        entries = EntryLog.decode(this[ENTRIES]),
        sessions = decodeCounts(this[SESSIONS]) { it.toLongOrNull() },
        pauses = decodeCounts(this[PAUSES]) { it.toIntOrNull() },
        gateBlocked = get(GATE_BLOCKED) ?: false,
        onboarded = get(ONBOARDED) ?: asMap().isNotEmpty(),
        foundVia = get(FOUND_VIA),
        coach = Coach.decode(this[COACH]),
        stepDay = StepDay.decode(this[STEP_DAY]),
        futureText = get(FUTURE_TEXT) ?: "",
        futureVoiceAt = get(FUTURE_VOICE_AT) ?: 0L,
    )

    /**
     * take counts UTF-16 chars, so at most FUTURE_MAX of them are kept. Both keys are written in
     * one edit, so they change together.
     */
    suspend fun setFutureSelf(text: String, voiceAt: Long) {
        store.edit { prefs ->
            prefs[FUTURE_TEXT] = text.take(FUTURE_MAX)
            prefs[FUTURE_VOICE_AT] = voiceAt
        }
    }

    suspend fun setCoach(coach: Coach) {
        store.edit { it[COACH] = coach.encode() }
    }

    /** Records the step counter reading for [today]. */
    suspend fun recordSteps(counter: Long, today: LocalDate = LocalDate.now()) {
        // Reading and writing happen in one edit, so the stored reading cannot change between the
        // comparison and the write.
        store.edit { prefs ->
            val s = prefs.toSettings()
            // LocalDate.toString gives the ISO form, for example 2024-03-09. The same form is used
            // as the day key for entries, pauses and histories.
            val updated = StepDay.updated(s.stepDay, counter, today.toString())
            val rolledOver = updated.date != s.stepDay?.date
            // A reading is written only when the day rolled over, the sensor was rebased or the
            // count is at least STEP_WRITE_EVERY above the stored one. With 1,000 stored, 1,049 is
            // not written and 1,050 is.
            if (rolledOver || updated.base != s.stepDay?.base ||
                updated.steps >= (s.stepDay?.steps ?: 0) + STEP_WRITE_EVERY
            ) {
                // Skipped readings leave the stored count up to 49 steps behind until the next
                // write.
                prefs[STEP_DAY] = updated.encode()
            }
        }
    }

    /**
     * Enabling removes the key from the disabled set and disabling adds it. Repeating either call
     * leaves the set unchanged.
     */
    suspend fun setAppEnabled(key: String, enabled: Boolean) {
        store.edit { prefs ->
            val current = prefs[DISABLED_APPS] ?: emptySet()
            prefs[DISABLED_APPS] =
                if (enabled) current - key else current + key
        }
    }

    /**
     * Starts a ten-minute pause, if the policy allows one now. Returns whether it took.
     */
    suspend fun pause(
        nowMs: Long = System.currentTimeMillis(),
        now: LocalDateTime = LocalDateTime.now(),
    ): Boolean {
        // The flag is set inside the edit block so the caller learns whether anything was written.
        // If edit throws, the exception propagates instead.
        var paused = false
        store.edit { prefs ->
            val s = prefs.toSettings()
            val today = now.toLocalDate()
            // return@edit leaves the preferences untouched, so a refused pause writes nothing.
            if (!AccessPolicy.canPause(s, today, now.hour)) return@edit
            // The pause ends ten minutes after nowMs.
            prefs[PAUSED_UNTIL] = nowMs + Settings.PAUSE_DURATION_MS
            val day = today.toString()
            // Only today's count is written, so counts stored for other days are dropped. With two
            // pauses already today, the stored string becomes a single pair for today with value
            // 3.
            prefs[PAUSES] = encodeCounts(mapOf(day to s.pausesOn(day) + 1))
            paused = true
        }
        return paused
    }

    /**
     * Logs an entry to [appKey] with [reason] and opens a session for it, if the policy
     * asks for a reason and [reason] is valid. Returns whether the entry was logged.
     */
    suspend fun enter(
        appKey: String,
        reason: String,
        nowMs: Long = System.currentTimeMillis(),
        now: LocalDateTime = LocalDateTime.now(),
    ): Boolean {
        // Like entered in enter, this is set only if the edit block reaches its end.
        var entered = false
        store.edit { prefs ->
            val s = prefs.toSettings()
            val today = now.toLocalDate()
            val grant = AccessPolicy.entrance(s, appKey, nowMs, today, now.hour)
            // Any other Entrance result, or an invalid reason, logs nothing and opens no session.
            if (grant !is Entrance.Ask || !AccessPolicy.isValidReason(reason)) return@edit

            // minuteOfDay counts minutes since midnight, so 14:30 gives 14 * 60 + 30 = 870.
            val entry = Entry(
                date = today.toString(),
                minuteOfDay = now.hour * 60 + now.minute,
                appKey = appKey,
                reason = reason,
            )
            prefs[ENTRIES] = EntryLog.encode(EntryLog.appended(s.entries, entry, today))
            // Multiplying by a Long keeps the product from overflowing Int. Fifteen minutes gives
            // nowMs + 900,000.
            val endsAt = nowMs + grant.minutes * 60_000L
            // Sessions whose end is at or before nowMs are pruned on each write. The pair for
            // appKey then replaces any existing end time for it, even a later one.
            prefs[SESSIONS] =
                encodeCounts(s.sessions.filterValues { it > nowMs } + (appKey to endsAt))
            entered = true
        }
        return entered
    }

    /** Opens [appKey] for [minutes] without asking for a reason. */
    suspend fun grantSession(
        appKey: String,
        minutes: Int,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        store.edit { prefs ->
            val s = prefs.toSettings()
            // Same arithmetic and pruning as in enter, with no policy check and no entry logged.
            // The end time is nowMs plus minutes * 60,000.
            val endsAt = nowMs + minutes * 60_000L
            prefs[SESSIONS] =
                encodeCounts(s.sessions.filterValues { it > nowMs } + (appKey to endsAt))
        }
    }

    /** Records what a check-in turned up. */
    suspend fun answerCheckIn(entry: Entry, kept: Boolean) {
        // Entries are read inside the edit, so the answered list is built from the latest stored
        // log.
        store.edit { prefs ->
            prefs[ENTRIES] = EntryLog.encode(EntryLog.answered(prefs.toSettings().entries, entry, kept))
        }
    }

    /** Marks onboarding finished and remembers [foundVia]. */
    suspend fun finishOnboarding(foundVia: String) {
        // An explicit true overrides the any-key fallback in toSettings.
        store.edit {
            it[ONBOARDED] = true
            it[FOUND_VIA] = foundVia
        }
    }

    suspend fun setGateBlocked(blocked: Boolean) {
        store.edit { it[GATE_BLOCKED] = blocked }
    }

    suspend fun endSession(appKey: String) {
        // A key with no session still rewrites SESSIONS. Unlike grantSession, this does not prune
        // expired sessions.
        store.edit { prefs ->
            prefs[SESSIONS] = encodeCounts(prefs.toSettings().sessions - appKey)
        }
    }

    /** Applies [config] right away, without going through [setAccess]. */
    suspend fun setAccessNow(config: AccessConfig) {
        // ACCESS_PENDING is left as it is.
        store.edit { it[ACCESS] = config.encode() }
    }

    /**
     * Asks for a config change; the policy decides what applies now and what stays pending.
     */
    suspend fun setAccess(wanted: AccessConfig, today: LocalDate = LocalDate.now()) {
        // The policy splits the wanted config into what applies now and what stays pending.
        store.edit { prefs ->
            val edit = AccessPolicy.edit(prefs.toSettings(), wanted, today)
            prefs[ACCESS] = edit.current.encode()
            // A null pending removes the stored one, so an older pending change cannot outlive a
            // newer request.
            edit.pending?.let { prefs[ACCESS_PENDING] = it.encode() } ?: prefs.remove(ACCESS_PENDING)
        }
    }

    /** Drops a pending access change, keeping the access in effect [today]. */
    suspend fun cancelPendingAccess(today: LocalDate = LocalDate.now()) {
        // Whatever Settings reports as effective for today becomes the stored config before
        // pending is removed.
        store.edit { prefs ->
            prefs[ACCESS] = prefs.toSettings().effectiveAccess(today).encode()
            prefs.remove(ACCESS_PENDING)
        }
    }

    /** Ends any running pause. */
    suspend fun resume() {
        // With the key gone, pausedUntilMs reads as 0.
        store.edit { it.remove(PAUSED_UNTIL) }
    }

    suspend fun setInspectMode(enabled: Boolean) {
        store.edit { it[INSPECT_MODE] = enabled }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        store.edit { it[THEME_MODE] = mode.name }
    }

    /** Logs one blocked launch of [appKey]. */
    suspend fun recordBlock(appKey: String, now: LocalDateTime = LocalDateTime.now()) {
        // Only the block history keeps hour buckets. Days, hours and the all-time total are
        // written together.
        store.edit { prefs ->
            val updated = prefs.history().recorded(now.toLocalDate().toString(), appKey, now.hour)
            prefs[HISTORY_DAYS] = updated.encodeDays()
            prefs[HISTORY_HOURS] = updated.encodeHours()
            prefs[ALL_TIME] = updated.allTime
        }
    }

    /** Persists the whole set of lite toggles at once. */
    suspend fun setLiteToggles(toggles: LiteToggles) {
        // Every key in LiteToggles.entries() is written, so each toggle is stored explicitly and
        // its fallback no longer applies.
        store.edit { prefs ->
            toggles.entries().forEach { (k, on) -> prefs[liteKey(k)] = on }
        }
    }

    /** Logs one hidden item in the lite [category]. */
    suspend fun recordLiteHidden(category: String, now: LocalDateTime = LocalDateTime.now()) {
        store.edit { prefs ->
            val updated = prefs.liteHistory().recorded(now.toLocalDate().toString(), category, now.hour)
            prefs[LITE_DAYS] = updated.encodeDays()
            prefs[LITE_ALL_TIME] = updated.allTime
        }
    }

    suspend fun setRedirectToLite(enabled: Boolean) {
        store.edit { it[REDIRECT_LITE] = enabled }
    }

    suspend fun setNotificationCategoryEnabled(id: String, enabled: Boolean) {
        store.edit { prefs ->
            val current = prefs[NOTIF_DISABLED] ?: emptySet()
            prefs[NOTIF_DISABLED] = if (enabled) current - id else current + id
        }
    }

    /** Logs one removed notification of [categoryId]. */
    suspend fun recordNotificationRemoved(categoryId: String, now: LocalDateTime = LocalDateTime.now()) {
        store.edit { prefs ->
            val updated = prefs.notificationHistory().recorded(now.toLocalDate().toString(), categoryId, now.hour)
            prefs[NOTIF_DAYS] = updated.encodeDays()
            prefs[NOTIF_ALL_TIME] = updated.allTime
        }
    }

    /**
     * null for the hours part, as for liteHistory below.
     */
    private fun Preferences.notificationHistory() =
        BlockHistory.decode(get(NOTIF_DAYS), null, get(NOTIF_ALL_TIME) ?: 0)

    private fun Preferences.liteHistory() =
        BlockHistory.decode(get(LITE_DAYS), null, get(LITE_ALL_TIME) ?: 0)

    private fun Preferences.history() =
        BlockHistory.decode(get(HISTORY_DAYS), get(HISTORY_HOURS), get(ALL_TIME) ?: 0)

    /**
     * The strings are the persisted key names. Renaming one leaves its stored value unread, and
     * readers fall back to defaults.
     */
    internal companion object {
        val DISABLED_APPS: Preferences.Key<Set<String>> = stringSetPreferencesKey("disabled_apps")
        val PAUSED_UNTIL: Preferences.Key<Long> = longPreferencesKey("paused_until_ms")
        val INSPECT_MODE: Preferences.Key<Boolean> = booleanPreferencesKey("inspect_mode")
        val THEME_MODE: Preferences.Key<String> = stringPreferencesKey("theme_mode")
        val HISTORY_DAYS: Preferences.Key<String> = stringPreferencesKey("history_days")
        val HISTORY_HOURS: Preferences.Key<String> = stringPreferencesKey("history_hours")
        val ALL_TIME: Preferences.Key<Int> = intPreferencesKey("blocks_all_time")
        val LITE_DAYS: Preferences.Key<String> = stringPreferencesKey("lite_history_days")
        val LITE_ALL_TIME: Preferences.Key<Int> = intPreferencesKey("lite_hidden_all_time")
        // Each toggle key gets the lite_ prefix, so a toggle key "feed" is stored under
        // "lite_feed".
        fun liteKey(key: String): Preferences.Key<Boolean> = booleanPreferencesKey("lite_$key")
        val REDIRECT_LITE: Preferences.Key<Boolean> = booleanPreferencesKey("redirect_to_lite")
        val NOTIF_DISABLED: Preferences.Key<Set<String>> = stringSetPreferencesKey("notification_categories_disabled")
        val NOTIF_DAYS: Preferences.Key<String> = stringPreferencesKey("notification_history_days")
        val NOTIF_ALL_TIME: Preferences.Key<Int> = intPreferencesKey("notifications_removed_all_time")
        val ACCESS: Preferences.Key<String> = stringPreferencesKey("access_config")
        val ACCESS_PENDING: Preferences.Key<String> = stringPreferencesKey("access_pending")
        val ENTRIES: Preferences.Key<String> = stringPreferencesKey("access_entries")
        val SESSIONS: Preferences.Key<String> = stringPreferencesKey("access_sessions")
        val PAUSES: Preferences.Key<String> = stringPreferencesKey("pauses_by_day")
        val GATE_BLOCKED: Preferences.Key<Boolean> = booleanPreferencesKey("gate_blocked")
        val ONBOARDED: Preferences.Key<Boolean> = booleanPreferencesKey("onboarded")
        val FOUND_VIA: Preferences.Key<String> = stringPreferencesKey("found_via")
        val COACH: Preferences.Key<String> = stringPreferencesKey("coach")

        /** Longest future-self text that is stored. */
        const val FUTURE_MAX = 160

        val FUTURE_TEXT: Preferences.Key<String> = stringPreferencesKey("future_text")

        /** When the future-self voice note was recorded. */
        val FUTURE_VOICE_AT: Preferences.Key<Long> = longPreferencesKey("future_voice_at")

        /** Steps between persisted step-day writes. */
        const val STEP_WRITE_EVERY = 50

        val STEP_DAY: Preferences.Key<String> = stringPreferencesKey("step_day")

        /** "key=value" pairs joined by commas, sorted by key. */
        fun <T> encodeCounts(values: Map<String, T>): String =
            values.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }

        /** Decodes what [encodeCounts] wrote; malformed pairs are skipped, not fatal. */
        fun <T> decodeCounts(raw: String?, parse: (String) -> T?): Map<String, T> =
            (raw ?: "")
                .split(',')
                .mapNotNull { pair ->
                    val key = pair.substringBefore('=', "")
                    // substringBefore returns the empty default when a pair has no '=', so such
                    // pairs are skipped. The value is everything after the first '='.
                    val value = parse(pair.substringAfter('=', ""))
                    // Null raw or an empty string splits into one empty pair, which is skipped,
                    // giving an empty map. With toIntOrNull, "a=5,b,=3,c=x" decodes to {a=5}. When
                    // a key repeats, toMap keeps its last value.
                    if (key.isEmpty() || value == null) null else key to value
                }
                .toMap()
    }
}
