/*
 * Suspends the caller while the burst value animates up to 1.
 */
package app.norvoria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOutExpo
import androidx.compose.animation.core.tween

/** Runs the done step's burst to 1. */
suspend fun animateDoneBurst(burst: Animatable<Float, AnimationVector1D>) {
    // Exponential ease-out moves fast at first, then slows as it nears 1.
    burst.animateTo(1f, tween(1100, easing = EaseOutExpo))
}
