/*
 * Exposes openAppSettings as a callable for UI action slots.
 */
package app.norvoria.ui

internal fun MainActivity.openAppSettingsAction(): () -> Unit = this::openAppSettings
