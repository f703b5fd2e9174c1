package app.norvoria.ui

import app.norvoria.core.AccessConfig

/** Actions exposed to the setup hierarchy: jump to a system settings page and finalize onboarding. */
class SetupActions(
    val openAccessibility: () -> Unit,
    val openBattery: () -> Unit,
    val openNotifications: () -> Unit,
    val finish: (AccessConfig, String) -> Unit,
)
