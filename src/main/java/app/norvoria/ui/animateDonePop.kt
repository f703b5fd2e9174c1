/*
 * Suspends the caller while the pop value springs up to 1.
 */
package app.norvoria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs the done step's pop to 1. */
suspend fun animateDonePop(pop: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 lets the value overshoot 1 and bounce back.
    pop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 240f))
}
