package app.norvoria.core

import app.norvoria.lite.LiteToggles
import java.time.LocalDate
import java.time.LocalDateTime

/** App settings + usage + block state. Pure data. */
data class Settings(
    /** Keys of target apps the user has turned off. Empty ⇒ all supported apps enabled. */
    val disabledApps: Set<String> = emptySet(),
    /**
     * Absolute epoch-ms timestamp until which reel blocking is paused.
     * 0 = not paused.
     */
    val pausedUntilMs: Long = 0L,
    /** Inspect mode flag. */
    val inspectMode: Boolean = false,
    /** Block history; its hours feed the risk-hour lookup. */
    val history: BlockHistory = BlockHistory(),
    /** Light/dark UI theme. */
    val themeMode: ThemeMode = ThemeMode.LIGHT,
    /** Which Lite features are enabled. */
    val lite: LiteToggles = LiteToggles(),
    /** Lite block stats. */
    val liteHistory: BlockHistory = BlockHistory(),
    /**
     * When true, reel blocks redirect to Lite.
     * Off by default.
     */
    val redirectToLite: Boolean = false,
    /** App-notification categories the user has silenced. */
    val disabledNotificationCategories: Set<String> = emptySet(),
    /** Notification-filter stats. */
    val notificationHistory: BlockHistory = BlockHistory(),
    /** Gate rules. */
    val access: AccessConfig = AccessConfig(),
    /** A change to the gate rules deferred to take effect from a later date. */
    val pendingAccess: PendingAccess? = null,
    /** Reflection-gate entries (intentions to open blocked apps). */
    val entries: List<Entry> = emptyList(),
    /** Session allowances: app key -> epoch ms when the session ends. */
    val sessions: Map<String, Long> = emptyMap(),
    /** Pause counters: ISO date -> pauses used that day. */
    val pauses: Map<String, Int> = emptyMap(),
    /** True while the gate is blocked. */
    val gateBlocked: Boolean = false,
    /** Onboarding: user has finished the first-run walkthrough. */
    val onboarded: Boolean = false,
    /** Where the user found the app (answer given during onboarding). */
    val foundVia: String? = null,
    /** The coach settings, including earn-by-steps. */
    val coach: Coach = Coach(),
    /** Latest step count and the date it belongs to. */
    val stepDay: StepDay? = null,
    /** Letter written to your future self. */
    val futureText: String = "",
    /** Voice of your future self — when it was left, if anything. */
    val futureVoiceAt: Long = 0L,
) {
    /** A word or a voice has been left for your future self. */
    val hasFutureSelf: Boolean get() = futureText.isNotBlank() || futureVoiceAt > 0

    /** Bonus entries earned from stepping today (steps ÷ the budget's step rate). */
    fun bonusEntries(today: LocalDate): Int {
        if (!coach.earnBySteps) return 0
        // With no daily entries allowed, steps earn nothing, even with earn-by-steps on.
        if (effectiveAccess(today).dailyEntries == 0) return 0
        // A step count from any other day counts as none, so yesterday's steps never earn entries
        // today.
        val steps = stepDay?.takeIf { it.date == today.toString() }?.steps ?: return 0
        return EarnedEntries.bonus(steps, coach.stepsPerEntry)
    }

    /** Today's step count (0 until any has been reported for today). */
    fun stepsOn(today: LocalDate): Int =
        stepDay?.takeIf { it.date == today.toString() }?.steps ?: 0

    companion object {
        /** App key the Lite features belong to. */
        const val LITE_APP_KEY = "instagram"
        /** Pause duration (10 minutes). */
        const val PAUSE_DURATION_MS: Long = 600_000L
    }

    /** Your peak problem hour, from history + entries. */
    fun riskHour(): RiskHour? = RiskHours.find(history.hours, entries)

    /**
     * A key is enabled unless listed, so unknown keys count as enabled.
     */
    fun isAppEnabled(key: String): Boolean = key !in disabledApps

    /** Whether the UI should render dark, given system preference and the clock. */
    fun prefersDark(systemDark: Boolean, now: LocalDateTime): Boolean = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> systemDark
        // Follow time: night-mode hours if set, else the OS.
        ThemeMode.AUTO -> {
            // AUTO reads the night hours from the rules in force today, so a pending change that
            // has kicked in applies here too.
            val config = effectiveAccess(now.toLocalDate())
            if (config.nightEnabled) config.isNight(now.hour) else systemDark
        }
    }

    /** The gate rules in force on [today], honouring a pending one that has kicked in. */
    fun effectiveAccess(today: LocalDate): AccessConfig {
        val pending = pendingAccess
        // ISO dates compare correctly as strings, so the pending rules apply from fromDate onward.
        // A pending entry with a null config falls back to access.
        if (pending != null && pending.fromDate <= today.toString()) pending.config?.let { return it }
        return access
    }

    /** Entries used on [date] (historical counts — editing rules never changes these). */
    fun entriesOn(date: String): Int = entries.count { it.date == date }

    /**
     * Days with no recorded pause read as 0.
     */
    fun pausesOn(date: String): Int = pauses[date] ?: 0

    /** Remaining session time for [appKey], capped at the 10-min allowance. */
    fun sessionRemainingMs(appKey: String, nowMs: Long): Long =
        ((sessions[appKey] ?: 0L) - nowMs).coerceIn(0L, AccessConfig.MAX_SESSION_MS)

    /** Remaining milliseconds in the current pause, clamped to [0, PAUSE_DURATION_MS]. */
    fun remainingPauseMs(nowMs: Long): Long {
        val delta = pausedUntilMs - nowMs
        // The clamp caps the result at one pause length even if pausedUntilMs is far ahead. For
        // example, now + 900_000 gives 600_000. The default 0 is in the past, so it gives 0.
        return if (delta <= 0) 0L else delta.coerceAtMost(PAUSE_DURATION_MS)
    }

    /**
     * Any remaining time above 0 counts as paused, including pauses clamped down to the cap.
     */
    fun isPaused(nowMs: Long): Boolean = remainingPauseMs(nowMs) > 0L
}
