/*
 * Exposes the activity's openAccessibilitySettings as a bound, zero-argument callback.
 */
package app.norvoria.ui

internal fun OpenAccessibilitySettingsRef(activity: MainActivity): () -> Unit {
    return activity::openAccessibilitySettings
}
