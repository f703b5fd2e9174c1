/*
 * Exposes the activity's openNotificationAccess as a bound, zero-argument callback.
 */
package app.norvoria.ui

internal fun OpenNotificationAccessRef(activity: MainActivity): () -> Unit {
    return activity::openNotificationAccess
}
