package app.norvoria.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.Stats

// Blocks section of the today screen: today's count, the comparison with yesterday,
// the week ticks and the inline stats.
@Composable
private fun BlocksSection(stats: Stats) {
    val colors = Ui.colors
    Text(
        "Bloqueos",
        color = colors.label,
        style = UiType.title,
    )
    Spacer(Modifier.height(10.dp))
    Hairline()
    Row(
        modifier = Modifier.padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "tnum" feature gives every digit the same width, so the count's width stays steady
        // as its digits change.
        Text(
            formatCount(stats.today),
            color = colors.label,
            style = UiType.largeTitle.copy(
                fontSize = 40.sp,
                fontFeatureSettings = "tnum",
                lineHeight = 44.sp,
            ),
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all leftover width, which pushes the week ticks to the row's
        // end.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            SectionLabel("Hoy")
            Text(
                compareWithYesterday(stats.today, stats.yesterday),
                color = colors.secondary,
                style = UiType.footnote,
            )
        }
        WeekTicks(stats.week)
    }
    Hairline()
    Row(
        modifier = Modifier.padding(top = 14.dp),
    ) {
        // Equal weights split the row into four equal columns.
        InlineStat("Media", formatAverage(stats.dailyAverage), Modifier.weight(1f))
        InlineStat("7 días", formatCount(stats.weekTotal), Modifier.weight(1f))
        InlineStat("Previos", formatCount(stats.previousWeekTotal), Modifier.weight(1f))
        // A null peak hour shows a dash; otherwise the hour is zero-padded, so 9 becomes "09:00".
        InlineStat("Pico", stats.peakHour?.let { "%02d:00".format(it) } ?: "—", Modifier.weight(1f))
    }
}
