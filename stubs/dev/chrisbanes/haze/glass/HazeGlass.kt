// Stand-in for Haze's glass module (haze-glass), which the build cannot get: only the members
// ui/Glass.kt uses. No refraction or highlights; it fills the style's shape with its tint.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput

sealed interface OpticalSizeValue {
    class Fixed(val size: Dp) : OpticalSizeValue
}

data class GlassOptics(val opticalSize: OpticalSizeValue? = null)

class GlassStyleScope internal constructor() {
    internal var tint = Color.Unspecified
    internal var shape: Shape = RectangleShape
    internal var optics = GlassOptics()

    fun tint(color: Color) { tint = color }
    fun optics(block: GlassOptics.() -> GlassOptics) { optics = optics.block() }
    fun specularIntensity(intensity: Float) {}
    fun shape(shape: Shape) { this.shape = shape }
}

class GlassStyle private constructor(internal val block: GlassStyleScope.() -> Unit) {
    fun then(more: GlassStyleScope.() -> Unit) = GlassStyle { block(); more() }

    companion object {
        val Regular = GlassStyle {}
    }
}

fun Modifier.hazeGlass(input: HazeInput, style: GlassStyle): Modifier = drawBehind {
    val s = GlassStyleScope().apply(style.block)
    if (s.tint.isSpecified) drawOutline(s.shape.createOutline(size, layoutDirection, this), s.tint)
}
