package app.norvoria.ui

import app.norvoria.core.AccessConfig
import app.norvoria.core.Coach
import app.norvoria.core.Entry
import app.norvoria.core.ThemeMode
import app.norvoria.lite.LiteToggles

/** All the actions the main UI can trigger. */
class MainActions(
    val openAccessibilitySettings: () -> Unit,
    val toggleApp: (key: String, on: Boolean) -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
    val toggleInspect: (on: Boolean) -> Unit,
    val setThemeMode: (ThemeMode) -> Unit,
    val openLite: () -> Unit,
    val openAppSettings: () -> Unit,
    val openNotificationAccess: () -> Unit,
    val toggleNotificationCategory: (key: String, on: Boolean) -> Unit,
    val setLiteToggles: (LiteToggles) -> Unit,
    val setRedirectToLite: (Boolean) -> Unit,
    val setAccess: (AccessConfig) -> Unit,
    val cancelPendingAccess: () -> Unit,
    val openPopupPermission: () -> Unit,
    val openBattery: () -> Unit,
    val openAutostart: () -> Unit,
    val answerCheckIn: (Entry, Boolean) -> Unit,
    // Default to no-ops when not supplied.
    val setCoach: (Coach) -> Unit = {},
    val openFutureSelf: () -> Unit = {},
)
