/*
 * Holds the coach state for display and renders two things from it: a "today" section and a
 * settings group. TodayCoach shows a risk-hour chart when a risk hour is known and a step-progress
 * block when earning by steps is on, and skips the whole section when neither applies. StepsBlock
 * asks EarnedEntries.stepsToNext how many steps remain and uses that answer both for its text and
 * for how full its bar is. CoachSettings changes nothing itself: each control passes onChange a
 * copy of Coach with a single field changed.
 */
package app.norvoria.ui

import androidx.compose.animation.core.EaseOutExpo
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.Coach
import app.norvoria.core.EarnedEntries
import app.norvoria.core.RiskHour

/**
 * The default hours list has 24 zeros, one for each bar RiskBlock draws. A null risk means no risk
 * hour is known yet, which hides the chart and changes the settings subtitle.
 */
data class CoachUi(
    val coach: Coach = Coach(),
    val hours: List<Int> = List(24) { 0 },
    val risk: RiskHour? = null,
    val steps: Int = 0,
    val bonusToday: Int = 0,
    val futureSet: Boolean = false,
)

@Composable
fun ColumnScope.TodayCoach(ui: CoachUi) {
    val c = Ui.colors
    // With no risk hour and step earning off, neither block would render, so the heading and
    // spacing are skipped too.
    if (ui.risk == null && !ui.coach.earnBySteps) return

    Spacer(Modifier.height(36.dp))
    Text("Apolo", style = UiType.title, color = c.label)
    Spacer(Modifier.height(10.dp))
    Hairline()

    // The riskNudge setting is passed in as `notified`, and only chooses which subtitle appears
    // under the hour.
    ui.risk?.let { RiskBlock(ui.hours, it, ui.coach.riskNudge) }

    if (ui.coach.earnBySteps) {
        // The divider goes between the two blocks only when the risk block above was actually
        // drawn.
        if (ui.risk != null) Hairline()
        StepsBlock(ui.steps, ui.coach.stepsPerEntry, ui.bonusToday)
    }
}

/**
 * La hora de riesgo en grande y una barra por hora del día; la de riesgo va en rojo.
 */
@Composable
private fun RiskBlock(hours: List<Int>, risk: RiskHour, notified: Boolean) {
    val c = Ui.colors
    Column(Modifier.padding(vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                risk.label,
                style = UiType.largeTitle.copy(
                    fontSize = 40.sp,
                    lineHeight = 44.sp,
                    fontFeatureSettings = UiType.TabularNumbers,
                ),
                color = c.label,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f).padding(bottom = 4.dp)) {
                SectionLabel("Tu hora de riesgo", color = c.danger)
                Text(
                    if (notified) "Apolo te avisa diez minutos antes." else "Es cuando más sueles caer.",
                    style = UiType.footnote,
                    color = c.secondary,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // Bars scale against the busiest hour, and that maximum is floored at 1 so an all-zero
        // list doesn't divide by zero. For example, with a max of 4, an hour with value 2 gets
        // half the canvas height.
        val max = hours.maxOrNull()?.coerceAtLeast(1) ?: 1
        Canvas(
            Modifier.fillMaxWidth().height(44.dp)
                .semantics { contentDescription = "Tu hora de riesgo es a las ${risk.label}" },
        ) {
            val gap = 3.dp.toPx()
            // 24 bars leave 23 gaps between them. On a 300px canvas with 3px gaps, each bar is
            // (300 − 69) / 24 = 9.625px wide.
            val bar = (size.width - gap * 23) / 24f
            hours.forEachIndexed { i, v ->
                val h = (size.height * v / max).coerceAtLeast(gap)
                drawRoundRect(
                    color = if (i == risk.hour) c.danger else c.bar,
                    topLeft = Offset(i * (bar + gap), size.height - h),
                    size = Size(bar, h),
                    cornerRadius = CornerRadius(bar / 2),
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // Five tick labels are separated by four weighted spacers. No spacer follows the last
            // label, so "24" sits flush at the right edge.
            listOf("00", "06", "12", "18", "24").forEachIndexed { i, h ->
                Text(h, style = UiType.caption, color = c.tertiary)
                if (i < 4) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun StepsBlock(steps: Int, goal: Int, bonusToday: Int) {
    val c = Ui.colors
    // A null result means the day's extra entries are all earned: the text says so and the bar is
    // drawn full.
    val remaining = EarnedEntries.stepsToNext(steps, goal)
    // The modulo restarts the fill after each earned entry. With a goal of 1000 and 2350 steps,
    // the target is 350/1000 = 0.35, and the bar eases there over 900ms.
    val fraction by animateFloatAsState(
        targetValue = if (remaining == null) 1f else (steps % goal).toFloat() / goal,
        animationSpec = tween(900, easing = EaseOutExpo),
        label = "steps",
    )

    Column(Modifier.padding(vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                EarnedEntries.format(steps),
                style = UiType.largeTitle.copy(
                    fontSize = 40.sp,
                    lineHeight = 44.sp,
                    fontFeatureSettings = UiType.TabularNumbers,
                ),
                color = c.label,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f).padding(bottom = 4.dp)) {
                SectionLabel("Pasos hoy")
                Text(
                    when {
                        remaining == null -> "Ganaste las 2 entradas extra de hoy."
                        // Once at least one entry is earned today, the count is shown, using the
                        // singular wording only when it is exactly 1.
                        bonusToday > 0 -> "+${bonusToday} ${if (bonusToday == 1) "entrada ganada" else "entradas ganadas"}. Faltan ${EarnedEntries.format(remaining)} para otra."
                        else -> "Faltan ${EarnedEntries.format(remaining)} pasos para ganar una entrada."
                    },
                    style = UiType.footnote,
                    color = c.secondary,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth().height(10.dp).clip(CircleShape).background(c.bar),
        ) {
            Spacer(
                Modifier.fillMaxHeight()
                    .fillMaxWidth(fraction.coerceIn(0.02f, 1f))
                    .clip(RoundedCornerShape(5.dp))
                    .background(c.accent),
            )
        }
    }
}

/** Grupo de ajustes de Apolo. */
@Composable
fun CoachSettings(ui: CoachUi, onChange: (Coach) -> Unit, openFutureSelf: () -> Unit) {
    // Each handler copies this snapshot of coach, so only the field that row controls is changed.
    val coach = ui.coach
    GroupHeader("Apolo te ayuda")
    GroupCard {
        SwitchRow(
            "Vigilar la intención", coach.watchIntent,
            { onChange(coach.copy(watchIntent = it)) },
            "Durante una entrada lee la pantalla; si te desvías de lo que dijiste, te saca.",
        )
        RowSeparator()
        // The row only calls back to open the future-self screen; its subtitle reflects futureSet,
        // whether or not a message is stored.
        PressableRow(onClick = openFutureSelf) {
            Column(Modifier.weight(1f)) {
                Text("Tu yo de la mañana", style = UiType.body, color = Ui.colors.label)
                Text(
                    if (ui.futureSet) "Guardado. Suena de noche y en tu hora de riesgo."
                    else "Déjate un mensaje o tu voz para la noche.",
                    style = UiType.footnote,
                    color = Ui.colors.secondary,
                )
            }
            Chevron()
        }
        RowSeparator()
        SwitchRow(
            "Avisar en mi hora de riesgo", coach.riskNudge,
            { onChange(coach.copy(riskNudge = it)) },
            ui.risk?.let { "Ahora es a las ${it.label}. Aviso diez minutos antes." }
                ?: "Apolo aún está aprendiendo a qué hora sueles caer.",
        )
        RowSeparator()
        SwitchRow(
            "Respirar antes de entrar", coach.breathe,
            { onChange(coach.copy(breathe = it)) },
            "Diez segundos con Apolo antes de escribir el motivo. En tu hora de riesgo, siempre.",
        )
        RowSeparator()
        SwitchRow(
            "Ganar entradas caminando", coach.earnBySteps,
            { onChange(coach.copy(earnBySteps = it)) },
            "Hasta 2 entradas más al día.",
        )
    }
    // The step-count choices appear only while earning by steps is on. Each option is keyed by its
    // step count, which is also the value stored in stepsPerEntry.
    if (coach.earnBySteps) {
        Spacer(Modifier.height(10.dp))
        SegmentedControl(
            options = Coach.STEP_OPTIONS.map { it to "${EarnedEntries.format(it)} pasos" },
            selected = coach.stepsPerEntry,
            onSelect = { onChange(coach.copy(stepsPerEntry = it)) },
            modifier = Modifier.fillMaxWidth(),
        )
        GroupFooter("Pasos para ganar una entrada. Con cero entradas al día no se gana ninguna.")
    }
}
