/*
 * Builds the Today tab of the main screen in Jetpack Compose from one MainUiState snapshot and a
 * MainActions bundle of callbacks. TodayTab emits its sections in a fixed order: status line,
 * alerts, headline, hero tile, day ruler, entry log, coach, block stats, pause row and per-app
 * counts. Two weekly summaries follow, and each appears only when its weekly total is above zero.
 * The sections only read state; user input goes back out through the MainActions lambdas. Besides
 * animation values and remembered interaction sources, the only local state is the per-app period
 * toggle. formatCount, formatAverage and dayName share one Spanish locale, so numbers and weekday
 * names do not follow the device language.
 */
package app.norvoria.ui

import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.DayBar
import app.norvoria.core.Entry
import app.norvoria.core.Stats
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Declared on ColumnScope so its sections go straight into the caller's Column, which sets the
 * outer layout and modifiers.
 */
@Composable
fun ColumnScope.TodayTab(state: MainUiState, actions: MainActions) {
    StatusLine(state)

    Spacer(Modifier.height(20.dp))

    // Alerts may emit nothing. Each Alert adds its own 28dp bottom padding, so no Spacer follows
    // this call.
    Alerts(state, actions)

    Headline(state.access)

    Spacer(Modifier.height(20.dp))

    HeroTile(state.access)

    Spacer(Modifier.height(26.dp))

    DayRuler(state.access)

    Spacer(Modifier.height(36.dp))

    // answerCheckIn receives the entry plus true for "Sí" or false for "No" from the chips in
    // Outcome.
    EntryLog(state.access, actions.answerCheckIn)

    TodayCoach(state.coach)

    Spacer(Modifier.height(36.dp))

    BlocksSection(state.stats)

    Spacer(Modifier.height(16.dp))

    PauseRow(state, actions)

    Spacer(Modifier.height(36.dp))

    ByAppSection(state.apps)

    // The whole block, including its leading Spacer, is skipped when hiddenWeek is zero, so no
    // empty gap is left behind.
    if (state.lite.hiddenWeek > 0) {
        Spacer(Modifier.height(36.dp))
        SectionLabel("Instagram limpio · 7 días")
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Each stat has weight 1f, so the three columns split the row width equally.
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

    // Same gating as above: nothing is laid out unless removedWeek is positive.
    if (state.notifications.removedWeek > 0) {
        Spacer(Modifier.height(36.dp))
        SectionLabel("Notificaciones quitadas · 7 días")
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Top) {
            // One weighted column is added per category, plus the "Hoy" column. With three
            // categories, each of the four columns gets a quarter of the width.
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

/**
 * The label and colour come from the first matching case, so a disabled service outranks inspect
 * mode, pause and night. "Detenido" is tested before "Apagado" because it needs both flags. For
 * example, serviceEnabled false with serviceStopped true shows "Detenido" in the danger colour
 * even while paused.
 */
@Composable
private fun StatusLine(state: MainUiState) {
    val c = Ui.colors
    val (label, color) = when {
        !state.serviceEnabled && state.serviceStopped -> "Detenido" to c.danger
        !state.serviceEnabled -> "Apagado" to c.danger
        state.inspectMode -> "Inspección" to c.warning
        // The countdown text changes only when a recomposition brings a new remainingPauseMs.
        state.paused -> "Pausa ${formatCountdown(state.remainingPauseMs)}" to c.warning
        state.access.nightNow -> "Noche" to c.secondary
        else -> "Activo" to c.secondary
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(text = state.dateLabel, modifier = Modifier.weight(1f))
        // The check compares colour values, so the calm states ("Noche", "Activo") get an accent
        // dot next to a muted secondary label. Danger and warning states use the same colour for
        // both.
        Box(
            Modifier
                .size(6.dp)
                .background(if (color == c.secondary) c.accent else color, CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        SectionLabel(label, color = color)
    }
}

@Composable
private fun Value(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.width(88.dp),
        color = Ui.colors.label,
        style = UiType.display,
        maxLines = 1
    )
}

/**
 * Text is uppercased here, so callers pass normal case. The colour parameter overrides the colour
 * of the mono style.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, color: Color = Ui.colors.secondary) {
    Text(
        text.uppercase(),
        modifier = modifier,
        style = UiType.mono.copy(color = color)
    )
}

/**
 * clip comes before border and clickable so the border and press area follow the circle. The
 * padding comes after clickable, so the padded area is tappable too.
 */
@Composable
fun PillLink(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val accent = Ui.colors.accent
    Box(
        modifier
            .clip(CircleShape)
            .border(0.5.dp, accent, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) { Text(text, color = accent, style = UiType.body) }
}

/**
 * The clip is applied before background, so the fill gets the 16dp rounded corners.
 */
@Composable
fun GroupCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = Ui.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.groupedCell),
        content = content
    )
}

/**
 * Up to three alerts can stack: service off or stopped; then either the permission gate or the
 * battery warning; then a rules error.
 */
@Composable
private fun Alerts(state: MainUiState, actions: MainActions) {
    // The "stopped" wording applies when the system closed the service. The "off" wording adds a
    // restricted-settings hint on Android 13 (TIRAMISU) and later.
    if (!state.serviceEnabled) {
        Alert(
            title = if (state.serviceStopped) "Norvoria se detuvo" else "Norvoria está apagado",
            body = if (state.serviceStopped)
                "El sistema cerró el servicio aunque en Ajustes diga \"Activado\". " +
                    "En Accesibilidad, apágalo y vuelve a encenderlo."
            else
                "Actívalo en Accesibilidad, dentro de Apps descargadas (o Servicios instalados)." +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        " Si el interruptor sale gris: ficha de Norvoria → ⋮ → Permitir ajustes restringidos."
                    else "",
            action = "Abrir accesibilidad",
            onAction = actions.openAccessibilitySettings
        )
    }
    // The brand check changes only the title and the last sentence of the body; the first sentence
    // is the same for every brand.
    if (state.gateBlocked) {
        val xiaomi = state.brand == Brand.XIAOMI
        Alert(
            title = if (xiaomi) "Falta un permiso de Xiaomi" else "Falta un permiso",
            body = "Sin él, Norvoria no puede preguntarte para qué entras y te saca sin preguntar. " +
                (if (xiaomi)
                    "En Otros permisos, activa \"Mostrar ventanas emergentes mientras se ejecuta en segundo plano\"."
                else
                    "En la ficha de Norvoria, permite que se abra en segundo plano o sobre otras apps."),
            action = "Abrir permisos",
            onAction = actions.openPopupPermission
        )
    } else if (state.serviceEnabled && !state.batteryUnrestricted) {
        Alert(
            title = "El teléfono puede cerrar Norvoria",
            body = "Con la batería optimizada, Android puede apagar el servicio cuando no lo miras. Déjalo sin restricciones.",
            action = "Quitar el límite",
            onAction = actions.openBattery
        )
    }
    // Rules load errors are shown without an action link.
    state.rulesError?.let { Alert("No se pudieron cargar las reglas", it, null) {} }
}

/**
 * A 2dp danger-coloured bar, at least 64dp tall, runs down the left side. With a null action, no
 * link is drawn and onAction is never called.
 */
@Composable
private fun Alert(title: String, body: String, action: String?, onAction: () -> Unit) {
    val colors = Ui.colors
    Row(Modifier.padding(bottom = 28.dp)) {
        Box(Modifier.width(2.dp).heightIn(min = 64.dp).background(colors.danger))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = colors.label, style = UiType.headline)
            Spacer(Modifier.height(4.dp))
            Text(body, color = colors.secondary, style = UiType.subhead)
            if (action != null) {
                Spacer(Modifier.height(10.dp))
                TextLink(action, onAction)
            }
        }
    }
}

/**
 * Two spaces and an arrow are appended to the text. indication = null removes the visual press
 * feedback, while Role.Button keeps button semantics for accessibility. The padding after
 * clickable adds 8dp of tap area above and below.
 */
@Composable
fun TextLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interaction = remember { MutableInteractionSource() }
    Text(
        "$text  →",
        modifier = modifier
            .clickable(interactionSource = interaction, indication = null,
                role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp),
        color = Ui.colors.accent,
        style = UiType.mono.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    )
}

/**
 * The first matching case wins: "no guarded apps" beats everything, and night is checked before a
 * zero daily allowance. Examples: remaining 3 gives "Te quedan tres entradas."; remaining 7 gives
 * "Te quedan 7 entradas.".
 */
@Composable
private fun Headline(access: AccessUi) {
    val config = access.config
    Text(
        when {
            config.guardedApps.isEmpty() -> "Sin apps vigiladas."
            access.nightNow -> "Es de noche. Hasta las ${config.nightEndHour}."
            config.dailyEntries == 0 -> "Cerrado todo el día."
            access.remaining == 0 -> "Sin entradas hasta mañana."
            access.remaining == 1 -> "Te queda una entrada."
            else -> "Te quedan ${numberWord(access.remaining)} entradas."
        },
        color = Ui.colors.label,
        style = UiType.display
    )
}

// Hero tile: picks its art and caption from the access state.
@Composable
private fun HeroTile(access: AccessUi) {
    // Art and caption are chosen separately. With no guarded apps, the art still follows night or
    // remaining, but the caption is null, so no pill is drawn.
    val config = access.config
    val art = when {
        access.nightNow -> Art.NIGHT
        // SPENT covers both a zero daily allowance and an allowance that is used up for today.
        config.dailyEntries == 0 || access.remaining == 0 -> Art.SPENT
        else -> Art.DAY
    }
    val caption = when {
        config.guardedApps.isEmpty() -> null
        access.nightNow -> {
            "Vuelve a las " + hourLabel(config.nightEndHour)
        }
        // Example for the else branch: remaining 2, dailyEntries 3 and sessionMinutes 15 give "2
        // de 3 · 15 min cada una".
        config.dailyEntries == 0 -> "Cero entradas al d\u00eda"
        else -> "${access.remaining} de ${config.dailyEntries} \u00b7 ${config.sessionMinutes} min cada una"
    }

    Tile(art) {
        // Modifier order matters. The first padding offsets the pill 14dp from the corner, the
        // white background fills the circle shape, and the second padding spaces the text inside
        // the pill.
        if (caption != null) {
            Text(
                text = caption,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(14.dp)
                    .background(Color.White, CircleShape)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color(0xFF111111),
                style = UiType.mono.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// Spells 2..5 in Spanish; other values fall back to digits.
private fun numberWord(n: Int) = when (n) {
    // Headline handles 0 and 1 before calling this, so only plural forms are needed.
    2 -> "dos"
    3 -> "tres"
    4 -> "cuatro"
    5 -> "cinco"
    else -> n.toString()
}

// Draws the day ruler: the hour ticks, the night hours, the session marks and
// the current-time line, followed by the row of hour labels beneath it.
@Composable
private fun DayRuler(access: AccessUi) {
    val colors = Ui.colors
    val config = access.config
    // Each value is treated as an hour of the day and drawn as one 60-minute slot of hatching.
    val nightHours = config.nightHours()
    // Every mark uses the configured session length, not how long that entry actually lasted, so
    // all marks have the same width.
    val sessionDots = access.entriesToday.map { it.entry.minuteOfDay to config.sessionMinutes }
    // The Column merges its descendants under this description, so TalkBack announces one summary
    // for the ruler.
    val screenReaderSummary = buildString {
        append("Hoy, ${access.used} entradas")
        if (nightHours.isNotEmpty()) {
            append(". Noche de ${hourLabel(config.nightStartHour)} a ${hourLabel(config.nightEndHour)}")
        }
    }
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
            // A day has 1440 minutes, so x() maps a minute of the day to pixels. On a 720px-wide
            // canvas that is 0.5px per minute, and minute 480 (08:00) lands at x 240.
            val pxPerMinute = size.width / 1440f
            fun x(minute: Int) = minute * pxPerMinute
            val barTop = 10.dp.toPx()
            val barHeight = 14.dp.toPx()
            val barBottom = barTop + barHeight
            // night window: diagonal hatching.
            val hatch = colors.tertiary.copy(alpha = 0.55f)
            // Each night hour is clipped to its own slot. Lines start barHeight left of x1 so that
            // diagonals entering from the left still cover the slot's lower-left corner. Each line
            // rises barHeight over barHeight of horizontal distance, which gives 45° stripes
            // spaced 5dp apart.
            for (hour in nightHours) {
                val x1 = x(hour * 60)
                val x2 = x((hour + 1) * 60)
                clipRect(left = x1, top = barTop, right = x2, bottom = barBottom) {
                    val gap = 5.dp.toPx()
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
                    size = Size(x(length).coerceAtLeast(3.dp.toPx()), barHeight),
                )
            }
            // axis line + hour ticks.
            drawLine(colors.cardBorder, Offset(0f, barBottom), Offset(size.width, barBottom), strokeWidth = 1.dp.toPx())
            // This draws 25 ticks, for hours 0 to 24. coerceIn pulls the first and last tick half
            // a pixel inward so the 1dp strokes are not cut off at the edges. Every sixth hour
            // gets a long 8dp tick, matching the labels below.
            for (h in 0..24) {
                val px = x(h * 60).coerceIn(0.5f, size.width - 0.5f)
                drawLine(
                    colors.cardBorder,
                    Offset(px, barBottom),
                    Offset(px, barBottom + (if (h % 6 == 0) 8f else 3f).dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            // current time marker.
            val now = x(access.nowMinuteOfDay)
            // The line runs from 2dp down to 8dp below the axis. The 3.5dp-radius dot is centred
            // 3.5dp from the top, so it touches the top edge of the canvas.
            drawLine(colors.accent, Offset(now, 2.dp.toPx()), Offset(now, barBottom + 8.dp.toPx()), strokeWidth = 2.dp.toPx())
            drawCircle(colors.accent, radius = 3.5.dp.toPx(), center = Offset(now, 3.5.dp.toPx()))
        }
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // SpaceBetween pins the first and last labels to the edges and spaces the other three
            // evenly, which puts them roughly under the long ticks at 0, 6, 12, 18 and 24 hours.
            for (h in listOf("00", "06", "12", "18", "24")) {
                Text(h, color = colors.tertiary, style = UiType.mono.copy(fontFeatureSettings = UiType.TabularNumbers))
            }
        }
    }
}

@Composable
private fun EntryLog(access: AccessUi, onAnswer: (Entry, Boolean) -> Unit) {
    val c = Ui.colors
    // Only entries with an answered outcome count toward the day summary.
    val answered = access.entriesToday.filter { it.kept != null }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Para qué entraste", color = c.label, style = UiType.title,
            modifier = Modifier.weight(1f))
        // The counter shows only once something has been answered. With outcomes true, false, true
        // and one unanswered, it reads "Cumpliste 2/3".
        if (answered.isNotEmpty()) {
            SectionLabel(
                "Cumpliste ${answered.count { it.kept == true }}/${answered.size}",
                color = c.label
            )
        }
    }
    Spacer(Modifier.height(10.dp))

    // With no entries, only the hairlines and a message are drawn. The early return skips the
    // card.
    if (access.entriesToday.isEmpty()) {
        Hairline()
        Text(
            if (access.nightNow) "Nada hoy. A dormir." else "Nada todavía.",
            color = c.tertiary, style = UiType.subhead,
            modifier = Modifier.padding(vertical = 16.dp)
        )
        Hairline()
        return
    }

    GroupCard {
        // Newest first.
        access.entriesToday.reversed().forEachIndexed { i, e ->
            if (i > 0) RowSeparator()
            // The time column has a fixed width of 60dp, so the reasons line up from row to row.
            Row(
                modifier = Modifier.padding(vertical = 14.dp),
                verticalAlignment = Alignment.Top
            ) {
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
                Outcome(e, onAnswer)
            }
        }
    }
}

/**
 * Desenlace de una entrada: badge "En curso" mientras corre, badge de categoría
 * cuando ya tiene respuesta, o Sí/No cuando aún falta responder.
 */
@Composable
private fun Outcome(row: EntryRow, onAnswer: (Entry, Boolean) -> Unit) {
    val c = Ui.colors
    // running is checked first, so a running entry shows "En curso" whatever kept holds. The chips
    // pass row.entry, not the row itself, to onAnswer.
    when {
        row.running -> CatBadge(Art.WAIT, "En curso")
        row.kept == true -> CatBadge(Art.DONE, "Cumplido")
        row.kept == false -> CatBadge(Art.SPENT, "Distraído")
        else -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            AnswerChip("Sí") { onAnswer(row.entry, true) }
            AnswerChip("No") { onAnswer(row.entry, false) }
        }
    }
}

/** Insignia de categoría (arte vectorial + etiqueta). */
@Composable
private fun CatBadge(art: Art, label: String) {
    // The 40dp badge takes its mood, background and ink from the Art value and adds a 1.5dp
    // label-coloured ring.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        MarkBadge(
            mood = art.mood, background = art.background, ink = art.ink, size = 40.dp,
            modifier = Modifier.border(1.5.dp, Ui.colors.label, CircleShape),
        )
        Spacer(Modifier.height(4.dp))
        Text(label, color = Ui.colors.secondary, style = UiType.mono.copy(fontSize = 11.sp))
    }
}

@Composable
private fun AnswerChip(text: String, onClick: () -> Unit) {
    val c = Ui.colors
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(48.dp, 32.dp)
            .border(1.5.dp, c.label, CircleShape)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = c.label, style = UiType.mono.copy(fontWeight = FontWeight.SemiBold)) }
}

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
        // Tabular number features give every digit the same width, so the count does not shift
        // sideways as it changes.
        Text(
            formatCount(stats.today),
            color = colors.label,
            style = UiType.largeTitle.copy(
                fontSize = 40.sp,
                fontFeatureSettings = UiType.TabularNumbers,
                lineHeight = 44.sp,
            ),
        )
        Spacer(Modifier.width(12.dp))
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
        InlineStat("Media", formatAverage(stats.dailyAverage), Modifier.weight(1f))
        InlineStat("7 días", formatCount(stats.weekTotal), Modifier.weight(1f))
        InlineStat("Previos", formatCount(stats.previousWeekTotal), Modifier.weight(1f))
        // peakHour is nullable. For example, 7 becomes "07:00", and null shows a dash.
        InlineStat("Pico", stats.peakHour?.let { "%02d:00".format(it) } ?: "—", Modifier.weight(1f))
    }
}

// Small bottom-aligned bars, one per day, scaled against the busiest day; today's bar uses the accent color.
@Composable
private fun WeekTicks(list: List<DayBar>) {
    val c = Ui.colors
    // coerceAtLeast(1) prevents a division by zero when every count is 0. Example: counts 3, 6 and
    // 0 give max 6, so the fractions are 0.5, 1 and 0. The bars are then 20dp, 40dp and the 0.08
    // floor of 3.2dp.
    val max = list.maxOf { it.count }.coerceAtLeast(1)
    // Reads as Spanish weekday names with their counts, for example "lunes 4".
    val desc = list.joinToString(", ") { "${dayName(it.date)} ${it.count}" }
    Row(
        Modifier.height(40.dp).semantics(mergeDescendants = true) {
            contentDescription = "Bloqueos por día: $desc"
        },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        list.forEach { d ->
            val f by animateFloatAsState(d.count.toFloat() / max, animationSpec = tween(400), label = "tick")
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
    // The label is drawn in the tertiary colour above a 16sp mono value.
    Column(modifier) {
        SectionLabel(label, color = Ui.colors.tertiary)
        Spacer(Modifier.height(2.dp))
        Text(value, color = Ui.colors.label, style = UiType.monoBody.copy(fontSize = 16.sp))
    }
}

// Pause row: shows the remaining pause countdown while reels are paused,
// otherwise a pressable row that starts a pause when one is allowed.
@Composable
private fun PauseRow(
    state: MainUiState,
    actions: MainActions,
) {
    val colors = Ui.colors
    val access = state.access
    Hairline()
    // While paused, the row shows the live countdown and a "Reanudar" link wired to
    // actions.resume.
    if (state.paused) {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                SectionLabel("Reels en pausa", color = colors.warning)
                Text(
                    text = formatCountdown(state.remainingPauseMs),
                    color = colors.label,
                    style = UiType.monoBody.copy(fontSize = 24.sp, lineHeight = 30.sp),
                )
            }
            TextLink("Reanudar", actions.resume)
        }
    } else {
        val canPause = access.canPause
        // The lambda is rebuilt only when canPause or actions changes. When canPause is false,
        // presses do nothing, and the text below turns tertiary.
        val onPress = remember(canPause, actions) {
            { if (canPause) actions.pause() }
        }
        PressableRow(onPress) {
            Text(
                text = "Pausar Reels 10 min",
                modifier = Modifier.weight(1f),
                color = if (canPause) colors.label else colors.tertiary,
                style = UiType.body,
            )
            // The label is chosen on its own terms: night comes before the pauses count. Example:
            // pausesLeft 3 gives "Quedan 3".
            SectionLabel(
                when {
                    access.nightNow -> "No de noche"
                    access.pausesLeft == 0 -> "0 hoy"
                    access.pausesLeft == 1 -> "Queda 1"
                    else -> "Quedan ${access.pausesLeft}"
                },
                color = colors.tertiary,
            )
        }
    }
    Hairline()
}

// Formats milliseconds as mm:ss, rounding partial seconds up.
fun formatCountdown(remainingMs: Long): String {
    // Adding 999 before dividing rounds partial seconds up, so 61,001ms becomes 62s, shown as
    // "01:02", and 1ms shows "00:01". Negative input becomes "00:00". Minutes are not capped, so
    // 3,600,000ms shows "60:00".
    val totalSeconds = (remainingMs.coerceAtLeast(0L) + 999L) / 1000L
    return "%02d:%02d".format(totalSeconds / 60L, totalSeconds % 60L)
}

// Per-app section of the Today tab: a period toggle chooses between today and the last 7 days,
// and each app row shows its count and, when above zero, a bar with its share of the top count.
@Composable
private fun ByAppSection(apps: List<AppRow>) {
    val c = Ui.colors
    // Starts on the 7-day view. rememberSaveable keeps the chosen period across activity
    // recreation.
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
    // Each row is paired with its count for the chosen period. sortedByDescending is stable, so
    // rows with equal counts keep their input order.
    val sorted = apps.map { it to if (period == Period.TODAY) it.blocksToday else it.blocksWeek }
        .sortedByDescending { it.second }
    // This is 0 when the list is empty, which with the guard below means no bars are drawn.
    val maxCount = sorted.maxOfOrNull { it.second } ?: 0
    GroupCard {
        // With an empty list, the card is still drawn, with no rows inside.
        sorted.forEachIndexed { i, (row, count) ->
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
                        text = formatCount(count),
                        color = if (count > 0) c.label else c.tertiary,
                        style = UiType.monoBody,
                    )
                }
                // The maxCount check rules out dividing by zero. Zero counts get no bar.
                if (count > 0 && maxCount > 0) {
                    // Example: counts 10 and 4 give shares of 1.0 and 0.4. Switching the period
                    // animates each bar over 350ms from its previous share.
                    val frac by animateFloatAsState(
                        targetValue = count.toFloat() / maxCount.toFloat(),
                        animationSpec = tween(350), label = "share",
                    )
                    // The bar starts 34dp in: the 22dp icon plus the 12dp spacer, so it lines up
                    // with the app name.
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

/** Toggle de periodo: negrita y color de etiqueta cuando está seleccionado. */
@Composable
private fun PeriodToggle(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Role.Tab marks the toggles as tabs for accessibility. The interaction source is remembered
    // so it stays the same across recompositions.
    Text(
        text = text,
        style = UiType.mono,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        color = if (selected) Ui.colors.label else Ui.colors.tertiary,
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
    )
}

/** Entero con separador de miles, en español ("1.234"). */
fun formatCount(count: Int): String = String.format(Spanish, "%,d", count)

/** Media con un decimal, en español ("6,5"). */
fun formatAverage(average: Double): String = String.format(Spanish, "%.1f", average)

/** El dato comparativo del contador del día frente al de ayer. */
fun compareWithYesterday(today: Int, yesterday: Int): String = when {
    // Zero against zero is checked first so it gets its own wording instead of "Igual que ayer".
    // Example: today 5 and yesterday 8 give "3 menos que ayer".
    today == 0 && yesterday == 0 -> "Ayer tampoco hubo ninguno"
    today - yesterday == 0 -> "Igual que ayer"
    today - yesterday > 0 -> "${formatCount(today - yesterday)} más que ayer"
    else -> "${formatCount(yesterday - today)} menos que ayer"
}

/** Día de la semana en español ("lunes"). */
private fun dayName(date: LocalDate): String =
    date.dayOfWeek.getDisplayName(TextStyle.FULL, Spanish)

/**
 * This locale is shared by formatCount, formatAverage and dayName, so their output ignores the
 * device locale. Example: formatCount(1234) gives "1.234".
 */
private val Spanish: Locale = Locale.forLanguageTag("es")
