/*
 * Exposes openNotificationAccess as a callable for UI action slots.
 */
package app.norvoria.ui

internal fun MainActivity.openNotificationAccessAction(): () -> Unit = this::openNotificationAccess
