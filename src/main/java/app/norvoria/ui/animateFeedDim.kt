package app.norvoria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fades in the feed window's dim. */
suspend fun animateFeedDim(dim: Animatable<Float, AnimationVector1D>) {
    // 700 ms using tween's default easing; suspends until the dim reaches 1.
    dim.animateTo(1f, tween(700))
}
