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
import app.norvoria.core.Entry

@Composable
private fun EntryLog(ui: AccessUi, onMark: (Entry, Boolean) -> Unit) {
    val c = Ui.colors
    // Only entries with an answered outcome count toward the day summary.
    val kept = ui.entriesToday.filter { it.kept != null }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the summary to the row's end.
        Text("Para qué entraste", color = c.label, style = UiType.title,
            modifier = Modifier.weight(1f))
        // Hidden until at least one entry is answered, so the summary never shows 0/0.
        if (kept.isNotEmpty()) {
            // The denominator counts answered entries only: 4 entries with 3 answered and 2 kept
            // shows "Cumpliste 2/3".
            SectionLabel(
                "Cumpliste ${kept.count { it.kept == true }}/${kept.size}",
                color = c.label
            )
        }
    }
    Spacer(Modifier.height(10.dp))

    // An empty day draws no card. The return skips the card entirely.
    if (ui.entriesToday.isEmpty()) {
        Hairline()
        Text(
            if (ui.nightNow) "Nada hoy. A dormir." else "Nada todavía.",
            color = c.tertiary, style = UiType.subhead,
            modifier = Modifier.padding(vertical = 16.dp)
        )
        Hairline()
        return
    }

    GroupCard {
        // Newest first.
        ui.entriesToday.reversed().forEachIndexed { i, e ->
            if (i > 0) RowSeparator()
            Row(
                modifier = Modifier.padding(vertical = 14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The fixed width keeps the reason column aligned across rows, whatever the time
                // text's length.
                Text(
                    e.time,
                    style = UiType.monoBody, color = c.tertiary,
                    modifier = Modifier.width(60.dp)
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(e.reason, color = c.label, style = UiType.body)
                    Spacer(Modifier.height(2.dp))
                    Text(e.appLabel, color = c.secondary, style = UiType.footnote)
                }
                Spacer(Modifier.width(10.dp))
                Outcome(e, onMark)
            }
        }
    }
}
