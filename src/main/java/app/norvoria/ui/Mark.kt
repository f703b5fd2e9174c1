/*
 * Draws the app's mark on a Compose canvas as two rounded bars. The left bar is always full
 * height, and the right one grows from a mood-dependent short height toward full height as the
 * pause fraction rises. Some moods rotate the pair, and Sleep and Done add dots or sparkles drawn
 * outside that rotation. drawMark uses drawSparkle for Done, and MarkBadge draws the mark at 56%
 * of a circular badge. drawPausePill is a separate two-bar drawing with its own proportions.
 */
package app.norvoria.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp

// ════════════════════════════════════════════════════
//  THE MARK — two rounded bars, the second one sized
//  by mood and pause progress.
// ════════════════════════════════════════════════════

// Mark geometry in design units; scaled by height / MARK_H when drawn.
private const val MARK_W = 42f
private const val MARK_H = 72f
private const val BAR = 17f
private const val GAP = 8f
private const val SHORT = 34f   // second bar height at pause = 0
private const val TALL = 72f    // second bar height at pause = 1

fun DrawScope.drawMark(
    center: Offset,
    height: Float,
    color: Color,
    mood: Mood,
    pause: Float = 0f,   // 0..1: grows the second bar from short to full height
) {
    // Every design unit is multiplied by s, so a height of 36 gives s = 0.5, bars 8.5 wide and a
    // total width of 21.
    val s = height / MARK_H
    val w = MARK_W * s
    val bar = BAR * s
    val radius = CornerRadius(bar / 2f)
    val shortH = if (mood == Mood.Wait) 21.08f else SHORT
    // Pause is clamped to 0..1, then the height is interpolated in design units and scaled; with
    // SHORT, pause 0.5 gives 34 + 38 × 0.5 = 53.
    val actualTall = (shortH + (TALL - shortH) * pause.coerceIn(0f, 1f)) * s

    val rotation = when (mood) {
        Mood.Sleep -> -90f
        Mood.Spent -> 90f
        else -> 0f
    }

    // The rotation pivots on center, so the bars turn in place, while the decorations below are
    // drawn after this block and stay upright.
    withTransform({ rotate(rotation, center) }) {
        val left = center.x - w / 2f
        val top = center.y - height / 2f
        translate(left, top) {
            drawRoundRect(
                color = color,
                topLeft = Offset.Zero,
                size = Size(bar, MARK_H * s),
                cornerRadius = radius,
            )
            // Both bars share a top of 0, so the second bar grows downward from the top edge.
            drawRoundRect(
                color = color,
                topLeft = Offset((BAR + GAP) * s, 0f),
                size = Size(bar, actualTall),
                cornerRadius = radius,
            )
        }
    }

    when (mood) {
        Mood.Sleep -> {
            // Three thought-dots drifting up-right.
            listOf(
                0.10f to 0.18f,
                0.20f to 0.12f,
                0.30f to 0.08f,
            ).forEachIndexed { i, (dx, r) ->
                drawCircle(
                    color = color.copy(alpha = 0.55f + i * 0.15f),
                    radius = r * height * 0.35f,
                    center = center + Offset(height * (0.55f + dx), -height * (0.35f + dx * 1.4f)),
                )
            }
        }
        // Sparkle radii shrink by 0.02 × height per index, from 0.11 × height down to 0.07 ×
        // height.
        Mood.Done -> {
            listOf(
                Offset(-0.62f, -0.42f),
                Offset(0.60f, -0.50f),
                Offset(0.70f, 0.05f),
            ).forEachIndexed { i, off ->
                drawSparkle(center + off * height, r = height * (0.11f - i * 0.02f), color = color)
            }
        }
        else -> Unit
    }
}

/**
 * Four quadratic curves that all use center as their control point pull each side inward, giving a
 * four-pointed star whose tips reach r from center.
 */
fun DrawScope.drawSparkle(center: Offset, r: Float, color: Color) {
    val p = Path().apply {
        moveTo(center.x, center.y - r)
        quadraticTo(center.x, center.y, center.x + r, center.y)
        quadraticTo(center.x, center.y, center.x, center.y + r)
        quadraticTo(center.x, center.y, center.x - r, center.y)
        quadraticTo(center.x, center.y, center.x, center.y - r)
        close()
    }
    drawPath(p, color)
}

/** Two pause bars, rotatable. */
fun DrawScope.drawPausePill(center: Offset, size: Float, angle: Float, color: Color) {
    val w = size * 0.32f
    val gap = size * 0.14f
    withTransform({ rotate(angle, center) }) {
        for (side in listOf(-1f, 1f)) {
            // Each bar's centre sits gap/2 + w/2 from center, so the inner edges are exactly gap
            // apart; size 100 puts the bars at -39..-7 and 7..39.
            val left = center.x + side * (gap / 2f + w / 2f) - w / 2f
            val top = center.y - size / 2f
            drawRoundRect(color, Offset(left, top), Size(w, size), CornerRadius(w / 2f))
        }
    }
}

@Composable
fun MarkBadge(
    mood: Mood,
    background: Color,
    ink: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(background, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(size)) {
            // Pause is left at its default of 0, so the badge always shows the short second bar.
            drawMark(center, height = this.size.height * 0.56f, color = ink, mood = mood)
        }
    }
}
