/*
 * Hands out the activity's openAccessibilitySettings as a bound, zero-argument callback.
 */
package app.norvoria.ui

internal fun OpenAccessibilitySettingsFromStepRef(activity: MainActivity): () -> Unit {
    return activity::openAccessibilitySettings
}
