package app.norvoria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The call order here is the top-to-bottom order inside the caller's column.
 */
@Composable
fun ColumnScope.TodayTab(state: MainUiState, actions: MainActions) {
    StatusLine(state)

    Spacer(Modifier.height(20.dp))

    Alerts(state, actions)

    Headline(state.access)

    Spacer(Modifier.height(20.dp))

    HeroTile(state.access)

    Spacer(Modifier.height(26.dp))

    DayRuler(state.access)

    Spacer(Modifier.height(36.dp))

    EntryLog(state.access, actions.answerCheckIn)

    TodayCoach(state.coach)

    Spacer(Modifier.height(36.dp))

    BlocksSection(state.stats)

    Spacer(Modifier.height(16.dp))

    PauseRow(state, actions)

    Spacer(Modifier.height(36.dp))

    ByAppSection(state.apps)

    // This section and its spacer appear only when something was hidden this week. At zero they
    // are skipped entirely, so no empty row is drawn.
    if (state.lite.hiddenWeek > 0) {
        Spacer(Modifier.height(36.dp))
        SectionLabel("Instagram limpio · 7 días")
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Top) {
            InlineStat(
                label = "Publicidad",
                value = formatCount(state.lite.adsWeek),
                modifier = Modifier.weight(1f),
            )
            InlineStat(
                label = "Sugeridos",
                value = formatCount(state.lite.suggestedWeek),
                modifier = Modifier.weight(1f),
            )
            InlineStat(
                label = "No seguidos",
                value = formatCount(state.lite.unfollowedWeek),
                modifier = Modifier.weight(1f),
            )
        }
    }

    if (state.notifications.removedWeek > 0) {
        Spacer(Modifier.height(36.dp))
        SectionLabel("Notificaciones quitadas · 7 días")
        Spacer(Modifier.height(12.dp))
        // Every category plus the "Hoy" column takes weight 1f, so the row splits evenly. For
        // example, three categories give four quarter-width columns.
        Row(verticalAlignment = Alignment.Top) {
            state.notifications.categories.forEach { category ->
                InlineStat(
                    label = category.shortLabel,
                    value = formatCount(category.removedWeek),
                    modifier = Modifier.weight(1f),
                )
            }
            InlineStat(
                label = "Hoy",
                value = formatCount(state.notifications.removedToday),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun StatusLine(state: MainUiState) {
    val ui = Ui.colors
    // The first matching branch wins, so a disabled service outranks inspection, pause and night.
    // "Detenido" must stay above "Apagado" because both require serviceEnabled to be false.
    val (label, color) = when {
        !state.serviceEnabled && state.serviceStopped -> "Detenido" to ui.danger
        !state.serviceEnabled -> "Apagado" to ui.danger
        state.inspectMode -> "Inspección" to ui.warning
        state.paused -> "Pausa ${formatCountdown(state.remainingPauseMs)}" to ui.warning
        state.access.nightNow -> "Noche" to ui.secondary
        else -> "Activo" to ui.secondary
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(text = state.dateLabel, modifier = Modifier.weight(1f))
        Box(
            Modifier
                .size(6.dp)
                .background(if (color == ui.secondary) ui.accent else color, CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        SectionLabel(label, color = color)
    }
}

private val Spanish = Locale.forLanguageTag("es")
