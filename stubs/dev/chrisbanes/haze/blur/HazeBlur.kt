// Stand-in for Haze's blur module (haze-blur), which the build cannot get: only the members
// ui/Glass.kt uses. It does not blur; it fills with the style's fallback colour (else its tint),
// at the alpha the style gives, read when it draws.
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput

class HazeColorEffect private constructor(internal val color: Color) {
    companion object {
        fun tint(color: Color) = HazeColorEffect(color)
    }
}

class HazeBlurStyleScope internal constructor() {
    internal var tint = Color.Unspecified
    internal var fallback = Color.Unspecified
    internal var alpha = 1f

    fun blurRadius(radius: Dp) {}
    fun noiseFactor(factor: Float) {}
    fun backgroundColor(color: Color) {}
    fun colorEffects(effects: List<HazeColorEffect>) { tint = effects.firstOrNull()?.color ?: Color.Unspecified }
    fun fallbackColorEffect(effect: HazeColorEffect?) { fallback = effect?.color ?: Color.Unspecified }
    fun alpha(alpha: Float) { this.alpha = alpha.coerceIn(0f, 1f) }
}

/** The block runs again on every draw, so state it reads (an animated alpha) repaints the fill. */
class HazeBlurStyle(internal val block: HazeBlurStyleScope.() -> Unit)

fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle): Modifier = drawBehind {
    val s = HazeBlurStyleScope().apply(style.block)
    val color = if (s.fallback.isSpecified) s.fallback else s.tint
    if (color.isSpecified) drawRect(color, alpha = s.alpha)
}
