package app.norvoria.ui

import app.norvoria.core.Stats
import app.norvoria.core.ThemeMode

/**
 * Immutable UI state the main screen renders.
 */
data class MainUiState(
    val dateLabel: String,
    val serviceEnabled: Boolean,
    val serviceStopped: Boolean = false,
    val remainingPauseMs: Long,
    val inspectMode: Boolean,
    val themeMode: ThemeMode,
    val apps: List<AppRow>,
    val stats: Stats,
    val lite: LiteSummary,
    val notifications: NotificationsUi,
    val access: AccessUi,
    val gateBlocked: Boolean = false,
    val batteryUnrestricted: Boolean = true,
    val brand: Brand = Brand.OTHER,
    val rulesVersion: Int,
    /** Non-null = an error message about the rules; null = none. */
    val rulesError: String? = null,
    val coach: CoachUi = CoachUi()
) {
    /**
     * Derived from remainingPauseMs rather than stored, so it always agrees with it; zero or any
     * negative remainder counts as not paused.
     */
    val paused: Boolean get() = remainingPauseMs > 0
}
