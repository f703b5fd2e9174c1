package app.norvoria.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.Entry

// This part of the file holds the composables that show an entry's outcome:
// the category badge for running, kept or spent entries, and the yes/no answer
// chips otherwise.

/**
 * Desenlace de una entrada: badge "En curso" mientras corre, badge de categoría
 * cuando ya tiene respuesta, o Sí/No cuando aún falta responder.
 */
@Composable
private fun Outcome(row: EntryRow, onAnswer: (Entry, Boolean) -> Unit) {
    val c = Ui.colors
    when {
        // Order matters: a running entry shows "En curso" even if kept is already set, so this
        // check must stay first.
        row.running -> CatBadge(Art.WAIT, "En curso")
        // kept is nullable, so the explicit true/false comparisons leave null to fall through to
        // the answer chips.
        row.kept == true -> CatBadge(Art.DONE, "Cumplido")
        row.kept == false -> CatBadge(Art.SPENT, "Distraído")
        else -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each chip reports the row's own entry with a fixed answer: true for "Sí", false for
            // "No".
            AnswerChip("Sí") { onAnswer(row.entry, true) }
            AnswerChip("No") { onAnswer(row.entry, false) }
        }
    }
}

/** Insignia de categoría (arte vectorial + etiqueta). */
@Composable
private fun CatBadge(art: Art, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        MarkBadge(
            art = art.mood, bg = art.background, fg = art.ink, size = 40.dp,
            modifier = Modifier.border(1.5.dp, Ui.colors.label, CircleShape),
        )
        Spacer(Modifier.height(4.dp))
        Text(label, color = Ui.colors.secondary, style = UiType.mono.copy(fontSize = 11.sp))
    }
}

@Composable
private fun AnswerChip(text: String, onClick: () -> Unit) {
    val c = Ui.colors
    // Remembered so the same interaction source survives recomposition; with indication = null the
    // press shows no visual feedback.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(48.dp, 32.dp)
            .border(1.5.dp, c.label, CircleShape)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = c.label, style = UiType.mono.copy(fontWeight = FontWeight.SemiBold)) }
}
