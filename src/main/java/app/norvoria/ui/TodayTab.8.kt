package app.norvoria.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.DayBar

// Small bottom-aligned bars, one per day, scaled against the busiest day; today's bar uses the accent color.
@Composable
private fun WeekTicks(list: List<DayBar>) {
    val c = Ui.colors
    // maxOf throws on an empty list, so callers must pass at least one day. The floor of 1 keeps
    // the division non-zero when every count is 0. For counts 2, 5 and 0, max is 5 and the bars
    // scale to 0.4, 1.0 and 0.
    val max = list.maxOf { it.count }.coerceAtLeast(1)
    val desc = list.joinToString(", ") { "${dayName(it.date)} ${it.count}" }
    // Merging descendants makes screen readers announce the single per-day summary instead of the
    // bare boxes.
    Row(
        Modifier.height(40.dp).semantics(mergeDescendants = true) {
            contentDescription = "Bloqueos por día: $desc"
        },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        list.forEach { d ->
            val f by animateFloatAsState(d.count.toFloat() / max, animationSpec = tween(400), label = "tick")
            // The 0.08 floor keeps zero-count days visible at 3.2dp. A count of max fills the full
            // 40dp row.
            Box(
                Modifier
                    .width(4.dp)
                    .height((f.coerceAtLeast(0.08f) * 40).dp)
                    .background(if (d.isToday) c.accent else c.bar),
            )
        }
    }
}

@Composable
fun InlineStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        SectionLabel(label, color = Ui.colors.tertiary)
        Spacer(Modifier.height(2.dp))
        Text(value, color = Ui.colors.label, style = UiType.monoBody.copy(fontSize = 16.sp))
    }
}
