/*
 * Draws an illustrated card tile. The box takes a 16:9 shape for wide art and 4:3 otherwise, clips
 * to the card shape, and fills with the art's background. A full-size canvas paints the art, and
 * the optional overlay is drawn over it. The painting is layered: a backdrop chosen by art kind,
 * then an oval shadow, then the mark. Every length is scaled from the canvas width or height, so
 * the picture keeps its proportions at any tile size.
 */
package app.norvoria.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal val Cobalt = Color(0xFF2E4BE8)
internal val Ink = Color(0xFF0F1013)
internal val Paper = Color(0xFFF6F6F8)

@Composable
fun Tile(art: Art, modifier: Modifier = Modifier, overlay: @Composable BoxScope.() -> Unit = {}) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(if (art.wide) 16f / 9f else 4f / 3f)
            .clip(Ui.cardShape)
            .background(art.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) { drawArt(art) }
        overlay()
    }
}

private fun DrawScope.drawArt(art: Art) {
    val w = size.width
    val h = size.height
    // The mark size comes from the height only, so a wide tile 180 high gets a mark of 90 whatever
    // its width.
    val mark = h * if (art.wide) 0.5f else 0.46f
    val cx = w * 0.5f
    val cy = h * if (art.wide) 0.46f else 0.48f
    val markOffset = Offset(cx, cy)
    // Backgrounds with luminance under 0.3 get a 0.28-alpha shadow so it still shows on dark
    // colours, while lighter ones get 0.1.
    val shadow = Color.Black.copy(alpha = if (art.background.luminance() < 0.3f) 0.28f else 0.1f)

    // Arts not listed get no backdrop beyond the plain background colour.
    when (art) {
        Art.DAY -> drawPills(w, h, DayPills, listOf(Paper, Cobalt, Ink))
        Art.GATE -> drawPills(w, h, GatePills, listOf(Paper.copy(alpha = 0.9f), Color.White, Ink))
        Art.SPENT -> drawPills(w, h, SpentPills, listOf(Paper, Cobalt, Ink))
        Art.NIGHT, Art.SLEEP -> drawNightSky(w, h)
        else -> Unit
    }

    // A lying mark casts a wider, closer shadow and is drawn smaller and a bit lower.
    val lying = art.mood == Mood.Sleep || art.mood == Mood.Spent
    val shadowW: Float
    val shadowTop: Float
    if (lying) {
        shadowW = mark * 1.25f
        shadowTop = cy + mark * 0.20f
    } else {
        shadowW = mark * 0.62f
        shadowTop = cy + mark * 0.54f
    }
    // For an upright mark of 100 the shadow is 62 wide and 9 tall, starting 54 below the centre. A
    // lying mark of 100 gets a 125-wide shadow starting only 20 below the centre.
    drawOval(shadow, Offset(cx - shadowW / 2, shadowTop), Size(shadowW, mark * 0.09f))

    val markCenter = if (lying) Offset(cx, cy + mark * 0.02f) else markOffset
    val markSize = if (lying) mark * 0.78f else mark
    drawMark(markCenter, markSize, art.ink, art.mood)

    if (art == Art.GATE) {
        val y = h * 0.88f
        val dot = h * 0.025f
        // Draws three dots at 88% of the height, centred on cx and spaced 3.4 radii apart.
        for (x in listOf(-1f, 0f, 1f)) {
            drawCircle(art.ink, dot, Offset(cx + x * dot * 3.4f, y))
        }
    }
}

private fun DrawScope.drawPills(w: Float, h: Float, pills: List<Pill>, colors: List<Color>) {
    // Pill positions are fractions of width and height, and sizes are fractions of height. The
    // tone wraps modulo the colour count, so any tone picks a valid colour.
    pills.forEach { pill ->
        drawPausePill(Offset(pill.x * w, pill.y * h), h * pill.size, pill.angle, colors[pill.tone % colors.size])
    }
}

private fun DrawScope.drawNightSky(w: Float, h: Float) {
    val moon = Offset(w * 0.8f, h * 0.26f)
    val r = h * 0.12f
    drawCircle(Color(0xFFFFE27A), r, moon)
    // This disc is shifted right and up and covers most of the yellow one, leaving a crescent on
    // its left.
    drawCircle(TileColors.night, r * 0.86f, moon + Offset(r * 0.42f, -r * 0.22f))
    listOf(
        Offset(0.12f, 0.20f) to 0.012f,
        Offset(0.24f, 0.42f) to 0.008f,
        Offset(0.36f, 0.14f) to 0.010f,
        Offset(0.64f, 0.12f) to 0.008f,
        Offset(0.90f, 0.58f) to 0.010f,
        Offset(0.10f, 0.72f) to 0.008f,
    ).forEach { (pos, s) ->
        drawCircle(Color.White.copy(alpha = 0.8f), h * s, Offset(w * pos.x, h * pos.y))
    }
    drawSparkle(Offset(w * 0.2f, h * 0.30f), h * 0.04f, Color.White)
}

/**
 * Uses Rec. 709 weights on the stored channel values, giving 0 for black and 1 for white.
 */
private fun Color.luminance(): Float = red * 0.2126f + green * 0.7152f + blue * 0.0722f

private val DayPills = listOf(
    Pill(0.12f, 0.22f, 0.20f, -28f, 0),
    Pill(0.29f, 0.50f, 0.15f, 18f, 2),
    Pill(0.82f, 0.20f, 0.17f, 34f, 1),
    Pill(0.90f, 0.70f, 0.24f, -12f, 0),
    Pill(0.70f, 0.86f, 0.11f, 62f, 1),
)

private val GatePills = listOf(
    Pill(0.14f, 0.26f, 0.18f, -22f, 0),
    Pill(0.86f, 0.30f, 0.20f, 26f, 2),
    Pill(0.80f, 0.80f, 0.13f, -48f, 0),
)

private val SpentPills = listOf(
    Pill(0.18f, 0.84f, 0.15f, 88f, 2),
    Pill(0.82f, 0.86f, 0.13f, 94f, 0),
)
