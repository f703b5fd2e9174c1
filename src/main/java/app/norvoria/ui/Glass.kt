/*
 * Builds the app's shared surfaces as Compose modifiers: a full-screen background, a bordered card
 * clip, and two bar treatments that draw what is registered in a HazeState behind the bar.
 * liquidGlassBar delegates to frostedBar below the glass threshold and adds a border there.
 * frostedBar in turn chooses between a haze blur and a plain filled rectangle. Both SDK checks are
 * top-level values read once, and styles are remembered so they are rebuilt only when their keys
 * change.
 */
package app.norvoria.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.OpticalSizeValue
import dev.chrisbanes.haze.glass.hazeGlass

/**
 * Liquid glass via `haze-glass` on Android 13+. Older versions fall back to
 * the haze blur (Android 12+), then to a flat frosted fill.
 */

private val supportsLiquidGlass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
/**
 * S is API 31 and TIRAMISU is API 33, so supportsLiquidGlass implies supportsBlur, and API 31–32
 * devices get the blur without glass.
 */
private val supportsBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** The app-wide background surface. */
@Composable
fun AppBackground(modifier: Modifier = Modifier) {
  Box(modifier.fillMaxSize().background(Ui.colors.background))
}

/** Shared card/panel surface: clipped to the card shape, with a thin hairline
 *  border. */
@Composable
fun Modifier.cardSurface(shape: Shape = Ui.cardShape): Modifier =
  this.clip(shape).border(1.dp, Ui.colors.cardBorder, shape)

@Composable
fun Modifier.liquidGlassBar(state: HazeState, barShape: RoundedCornerShape): Modifier {
  val colors = Ui.colors
  return if (!supportsLiquidGlass) {
    // frostedBar draws no border of its own, so this branch adds the same 1 dp hairline that
    // cardSurface uses.
    frostedBar(state, barShape).border(1.dp, colors.cardBorder, barShape)
  } else {
    // Remembered glass style with a small fixed optical size and a subtle
    // specular highlight.
    val style = remember(colors, barShape) {
      GlassStyle.Regular.then {
        tint(colors.glassBarTint)
        optics { copy(opticalSize = OpticalSizeValue.Fixed(18.dp)) }
        specularIntensity(0.25f)
        shape(barShape)
      }
    }
    // The glass shows whatever content is registered with state as a haze source.
    hazeGlass(input = HazeInput.Sources(state), style = style)
  }
}

@Composable
fun Modifier.frostedBar(
  state: HazeState,
  barShape: Shape,
  alpha: () -> Float = { 1f },
): Modifier {
  val colors = Ui.colors
  return if (!supportsBlur) {
    // alpha() runs inside the draw lambda, so each draw uses its current value.
    val fill = remember(colors, alpha) { { drawScope: DrawScope -> drawScope.drawRect(colors.barFallback, alpha = alpha()) } }
    clip(barShape).drawBehind(fill)
  } else {
    val style = remember(colors, alpha) {
      HazeBlurStyle {
        blurRadius(28.dp)
        noiseFactor(0f)
        backgroundColor(colors.background)
        colorEffects(listOf(HazeColorEffect.tint(colors.barTint)))
        fallbackColorEffect(HazeColorEffect.tint(colors.barFallback))
        // The remember keys are colors and the alpha lambda itself, not the value that alpha()
        // returns.
        this.alpha(alpha())
      }
    }
    clip(barShape).hazeBlur(input = HazeInput.Sources(state), style = style)
  }
}
