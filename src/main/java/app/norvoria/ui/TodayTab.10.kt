package app.norvoria.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Per-app section of the Today tab: a period toggle chooses between today and the last 7 days,
// and each app row shows its count and, when above zero, a bar with its share of the top count.
@Composable
private fun ByAppSection(apps: List<AppRow>) {
    val c = Ui.colors
    // Starts on the 7-day view, and the choice survives recomposition and saved-state restoration.
    var period by rememberSaveable { mutableStateOf(Period.WEEK) }
    Row(
        modifier = Modifier
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Por app", color = Ui.colors.label, style = UiType.title, modifier = Modifier.weight(1f))
        PeriodToggle("Hoy", period == Period.TODAY) { period = Period.TODAY }
        Spacer(Modifier.width(14.dp))
        PeriodToggle("7 días", period == Period.WEEK) { period = Period.WEEK }
    }
    // Pairs each row with its count for the chosen period. The stable descending sort keeps tied
    // apps in their input order.
    val sorted = apps.map { it to if (period == Period.TODAY) it.blocksToday else it.blocksWeek }
        .sortedByDescending { it.second }
    // Because the list is sorted, this equals the first row's count. It is 0 for an empty list.
    val maxEver = sorted.maxOfOrNull { it.second } ?: 0
    GroupCard {
        sorted.forEachIndexed { i, (row, show) ->
            if (i > 0) RowSeparator()
            Column(
                modifier = Modifier
                    .padding(vertical = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(row.key, row.label, row.icon, size = 22.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(row.label, color = c.label, style = UiType.body,
                        modifier = Modifier.weight(1f))
                    Text(
                        text = formatCount(show),
                        color = if (show > 0) c.label else c.tertiary,
                        style = UiType.monoBody,
                    )
                }
                // The maxEver check rules out dividing by zero. Zero counts get no bar.
                if (show > 0 && maxEver > 0) {
                    // The fraction is each count over the top count; 3 of 12 gives 0.25, and the
                    // top row gets 1.0.
                    val frac by animateFloatAsState(
                        targetValue = show.toFloat() / maxEver.toFloat(),
                        animationSpec = tween(350), label = "share",
                    )
                    // The bar is drawn at least 2% wide, so very small shares stay visible.
                    Spacer(Modifier.height(8.dp))
                    // sin track: solo la proporción
                    Box(
                        Modifier
                            .padding(start = 34.dp)
                            .fillMaxWidth(frac.coerceAtLeast(0.02f))
                            .height(2.dp)
                            .background(c.label.copy(alpha = 0.7f)),
                    )
                }
            }
        }
    }
}
