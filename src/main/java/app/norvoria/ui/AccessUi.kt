package app.norvoria.ui

import app.norvoria.core.AccessConfig

/** Access screen state: the active config, any pending config, and today's entries. */
data class AccessUi(
    val config: AccessConfig,
    val pending: AccessConfig?,
    val entriesToday: List<EntryRow>,
    val nightNow: Boolean,
    val pausesLeft: Int,
    val canPause: Boolean,
    val nowMinuteOfDay: Int = 0,
) {
    val used: Int get() = entriesToday.size
    /**
     * Clamped so going over the limit reads as zero: 5 allowed with 7 used gives 0.
     */
    val remaining: Int get() = (config.dailyEntries - used).coerceAtLeast(0)
    val wanted: AccessConfig get() = pending ?: config
}
