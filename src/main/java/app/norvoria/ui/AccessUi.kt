/*
 * Models and draws the access settings screen. AccessUi holds the active config, an optional
 * pending one and today's entries, and derives counts plus the config the user is editing.
 * AccessSettings reads that edited config, and each stepper, segmented control or switch passes a
 * modified copy of it to actions.setAccess. When a pending config exists, a card describes it
 * through describe() and lets the user cancel it through actions.cancelPendingAccess. StepperRow
 * and StepButton are the shared minus/value/plus row.
 */
package app.norvoria.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.AccessConfig

/** Access screen state: the active config, any pending config, and today's entries. */
data class AccessUi(
    val config: AccessConfig,
    val pending: AccessConfig?,
    val entriesToday: List<EntryRow>,
    val nightNow: Boolean,
    val pausesLeft: Int,
    val canPause: Boolean,
    val nowMinuteOfDay: Int = 0,
) {
    /**
     * Each row in entriesToday counts as one use, so duplicate rows count twice.
     */
    val used: Int get() = entriesToday.size
    /**
     * Measured against the active config, not the pending one, and floored at zero: with
     * dailyEntries 2 and 3 entries used, 2 - 3 = -1 becomes 0.
     */
    val remaining: Int get() = (config.dailyEntries - used).coerceAtLeast(0)
    /**
     * The pending config wins when present, so further edits build on the change already waiting
     * instead of on the active config.
     */
    val wanted: AccessConfig get() = pending ?: config
}

/**
 * Pads to two digits with no range check: 7 gives "07:00".
 */
fun hourLabel(hour: Int): String = "%02d:00".format(hour)

/** Ajustes de acceso: entradas al día, duración de cada una y modo noche. */
@Composable
internal fun AccessSettings(access: AccessUi, actions: MainActions) {
    val c = Ui.colors
    val wanted = access.wanted

    GroupHeader("Entradas")
    GroupCard {
        // Both buttons are disabled at the ends of ENTRY_RANGE, so the copies below never step
        // outside it; a count of zero is shown as a word instead of a digit.
        StepperRow(
            title = "Entradas al día",
            value = if (wanted.dailyEntries == 0) "Ninguna" else "${wanted.dailyEntries}",
            onDecrease = { actions.setAccess(wanted.copy(dailyEntries = wanted.dailyEntries - 1)) },
            onIncrease = { actions.setAccess(wanted.copy(dailyEntries = wanted.dailyEntries + 1)) },
            canDecrease = wanted.dailyEntries > AccessConfig.ENTRY_RANGE.first,
            canIncrease = wanted.dailyEntries < AccessConfig.ENTRY_RANGE.last,
        )
        RowSeparator()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(horizontal = Ui.cardPadding, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Cada entrada",
                modifier = Modifier.weight(1f),
                color = c.label,
                style = UiType.body,
            )
            // Each option pairs a minute value with its label; the selection matches on the value,
            // so a sessionMinutes not in SESSION_OPTIONS selects nothing.
            SegmentedControl(
                options = AccessConfig.SESSION_OPTIONS.map { it to "$it min" },
                selected = wanted.sessionMinutes,
                onSelect = { actions.setAccess(wanted.copy(sessionMinutes = it)) },
                modifier = Modifier.width(180.dp),
            )
        }
        RowSeparator()
        SwitchRow(
            title = "Modo noche",
            checked = wanted.nightEnabled,
            onChange = { actions.setAccess(wanted.copy(nightEnabled = it)) },
            subtitle = "Sin entradas ni pausa",
        )
        // The hour steppers only appear while night mode is on, but the hours stay in the config
        // when it is switched off.
        if (wanted.nightEnabled) {
            RowSeparator()
            // Adding 23 modulo 24 steps back one hour with wraparound (0 becomes 23), and the
            // increase wraps 23 to 0. validNight turns a step that would make start equal end into
            // a no-op: with start 22 and end 23, increasing start sends the unchanged config.
            StepperRow(
                title = "Empieza",
                value = hourLabel(wanted.nightStartHour),
                onDecrease = {
                    actions.setAccess(
                        wanted.copy(nightStartHour = (wanted.nightStartHour + 23) % 24)
                            .validNight(wanted),
                    )
                },
                onIncrease = {
                    actions.setAccess(
                        wanted.copy(nightStartHour = (wanted.nightStartHour + 1) % 24)
                            .validNight(wanted),
                    )
                },
            )
            RowSeparator()
            // Same wraparound and equal-hours guard as the start stepper, applied to the end hour;
            // with start 7 and end 8, decreasing end leaves the config unchanged.
            StepperRow(
                title = "Termina",
                value = hourLabel(wanted.nightEndHour),
                onDecrease = {
                    actions.setAccess(
                        wanted.copy(nightEndHour = (wanted.nightEndHour + 23) % 24)
                            .validNight(wanted),
                    )
                },
                onIncrease = {
                    actions.setAccess(
                        wanted.copy(nightEndHour = (wanted.nightEndHour + 1) % 24)
                            .validNight(wanted),
                    )
                },
            )
        }
    }
    GroupFooter("Lo que te quita acceso se aplica ya. Lo que te da más, mañana.")

    // Lo pendiente se ve y se puede deshacer.
    access.pending?.let { pending ->
        Spacer(Modifier.height(12.dp))
        GroupCard {
            Row(
                modifier = Modifier.padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    SectionLabel("Desde mañana", color = c.warning)
                    Text(pending.describe(), color = c.label, style = UiType.subhead)
                }
                TextLink("Cancelar", actions.cancelPendingAccess)
            }
        }
    }
}

/** Inicio y fin iguales no dejan noche: se conserva la configuración anterior. */
private fun AccessConfig.validNight(previous: AccessConfig): AccessConfig =
    if (nightStartHour == nightEndHour) previous else this

/**
 * Joins three parts with " · " and capitalises only the first letter: 3 entries of 15 min, night
 * 22 to 7 and 4 guarded apps give "3 entradas de 15 min · noche de 22:00 a 07:00 · 4 apps".
 */
private fun AccessConfig.describe(): String =
    buildList {
        add(
            if (dailyEntries == 0) "ninguna entrada"
            else "$dailyEntries entradas de $sessionMinutes min",
        )
        add(
            if (nightEnabled) "noche de ${hourLabel(nightStartHour)} a ${hourLabel(nightEndHour)}"
            else "sin modo noche",
        )
        add("${guardedApps.size} apps")
    }.joinToString(" · ").replaceFirstChar { it.uppercase() }

/**
 * The title takes all leftover width while the value sits in a fixed 76 dp slot, so the buttons
 * stay in place as the value text changes length. The bounds default to true, so callers that omit
 * them, such as the hour steppers, never disable a button.
 */
@Composable
private fun StepperRow(
    title: String,
    value: String,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    canDecrease: Boolean = true,
    canIncrease: Boolean = true,
) {
    val c = Ui.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = c.label, style = UiType.body)
        StepButton("−", "Menos", canDecrease, onDecrease)
        Text(
            value,
            modifier = Modifier.width(76.dp).padding(horizontal = 4.dp),
            color = c.label,
            style = UiType.monoBody.copy(fontSize = 17.sp),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        StepButton("+", "Más", canIncrease, onIncrease)
    }
}

/**
 * A disabled button both stops the click through clickable's enabled flag and greys its symbol
 * with the tertiary colour. The semantics description gives screen readers a word instead of the
 * bare symbol, and indication null means no press ripple is drawn.
 */
@Composable
private fun StepButton(symbol: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    val c = Ui.colors
    // Remembered so the same interaction source survives recomposition.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(38.dp)
            .border(1.dp, c.cardBorder, Ui.controlShape)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            symbol,
            color = if (enabled) c.label else c.tertiary,
            style = UiType.monoBody.copy(fontSize = 18.sp),
        )
    }
}
