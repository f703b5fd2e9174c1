package app.norvoria.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Draws the day ruler: the hour ticks, the night hours, the session marks and
// the current-time line, followed by the row of hour labels beneath it.
@Composable
private fun DayRuler(ui: AccessUi) {
    val colors = Ui.colors
    val config = ui.config
    val nightHours = config.nightHours()
    val sessionDots = ui.entriesToday.map { it.entry.minuteOfDay to config.sessionMinutes }
    val screenReaderSummary = buildString {
        append("Hoy, ${ui.used} entradas")
        if (nightHours.isNotEmpty()) {
            append(". Noche de ${hourLabel(config.nightStartHour)} a ${hourLabel(config.nightEndHour)}")
        }
    }
    // TalkBack reads the ruler and its labels as one node carrying the summary.
    Column(
        Modifier.semantics(mergeDescendants = true) {
            contentDescription = screenReaderSummary
        },
    ) {
        // Ruler. The Canvas carries no labels; it's hidden from TalkBack.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clearAndSetSemantics { },
        ) {
            // The full width stands for 1440 minutes of one day; on a 1440 px canvas one minute is
            // one pixel.
            val pxPerMinute = size.width / 1440f
            fun x(minute: Int) = minute * pxPerMinute
            val barTop = 10.dp.toPx()
            val barHeight = 14.dp.toPx()
            val barBottom = barTop + barHeight
            // night window: diagonal hatching.
            val hatch = colors.tertiary.copy(alpha = 0.55f)
            // Each night hour is clipped and hatched on its own, so the hours need not be
            // contiguous.
            for (hour in nightHours) {
                val x1 = x(hour * 60)
                val x2 = x((hour + 1) * 60)
                clipRect(left = x1, top = barTop, right = x2, bottom = barBottom) {
                    val gap = 5.dp.toPx()
                    // Each stroke rises one bar height over one bar height, so it runs at 45°.
                    // Starting one bar height left of x1 lets a stroke cover the clip's lower-left
                    // corner, which would otherwise stay blank.
                    var px = x1 - barHeight
                    while (px < x2) {
                        drawLine(
                            color = hatch,
                            start = Offset(px, barBottom),
                            end = Offset(px + barHeight, barTop),
                            strokeWidth = 1.dp.toPx(),
                        )
                        px += gap
                    }
                }
            }
            // each session leaves a mark as wide as the configured session
            // length, at least 3dp.
            for ((minute, length) in sessionDots) {
                drawRect(
                    color = colors.label,
                    topLeft = Offset(x(minute), barTop),
                    size = Size((x(length)).coerceAtLeast(3.dp.toPx()), barHeight),
                )
            }
            // axis line + hour ticks.
            drawLine(colors.cardBorder, Offset(0f, barBottom), Offset(size.width, barBottom), strokeWidth = 1.dp.toPx())
            for (h in 0..24) {
                // Hour 0 and hour 24 fall exactly on the canvas edges; the 0.5 px inset keeps
                // those end ticks from sitting half off the canvas.
                val px = x(h * 60).coerceIn(0.5f, size.width - 0.5f)
                drawLine(
                    colors.cardBorder,
                    Offset(px, barBottom),
                    Offset(px, barBottom + (if (h % 6 == 0) 8f else 3f).dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            // current time marker.
            val now = x(ui.nowMinuteOfDay)
            drawLine(colors.accent, Offset(now, 2.dp.toPx()), Offset(now, barBottom + 8.dp.toPx()), strokeWidth = 2.dp.toPx())
            // The radius equals the centre's offset, so the dot touches the canvas top and covers
            // the line's start at 2dp.
            drawCircle(colors.accent, radius = 3.5.dp.toPx(), center = Offset(now, 3.5.dp.toPx()))
        }
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            for (h in listOf("00", "06", "12", "18", "24")) {
                Text(h, color = colors.tertiary, style = UiType.mono.copy(fontFeatureSettings = "tnum"))
            }
        }
    }
}
