/*
 * Builds the settings screen as a column of grouped cards. These hold the system-permission rows
 * (accessibility service, unrestricted battery, optional autostart), the access and coach
 * sections, a theme selector, an inspection switch and an about card. Every value shown is read
 * from MainUiState, and each control hands its tap or change to a lambda from MainActions. No
 * state is kept here, so labels change only when new state triggers recomposition. InfoRow is a
 * private helper for read-only label and value rows.
 */
package app.norvoria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.norvoria.core.ThemeMode

@Composable
fun ColumnScope.SettingsTab(state: MainUiState, actions: MainActions) {
    val c = Ui.colors
    TabTitle("Ajustes", "Norvoria")
    Spacer(Modifier.height(12.dp))

    GroupCard {
        PressableRow(onClick = actions.openAccessibilitySettings) {
            Text("Servicio de accesibilidad", style = UiType.body, color = c.label,
                modifier = Modifier.weight(1f))
            // Order matters: serviceEnabled wins even if serviceStopped is also true, and
            // "Apagado" covers both flags false; the colour only checks serviceEnabled, so stopped
            // and off both show in the danger colour.
            Text((when {
                state.serviceEnabled -> "Activo"
                state.serviceStopped -> "Detenido"
                else -> "Apagado"
            }).uppercase(), style = UiType.mono,
                color = if (state.serviceEnabled) c.secondary else c.danger)
            Spacer(Modifier.width(6.dp))
            Chevron()
        }
        RowSeparator()
        PressableRow(onClick = actions.openBattery) {
            Text("Batería sin restricciones", style = UiType.body, color = c.label,
                modifier = Modifier.weight(1f))
            Text((if (state.batteryUnrestricted) "Sí" else "No").uppercase(),
                style = UiType.mono,
                color = if (state.batteryUnrestricted) c.secondary else c.danger)
            Spacer(Modifier.width(6.dp))
            Chevron()
        }
        // The separator sits inside the condition, so brands without autostart get no trailing
        // divider under the battery row.
        if (state.brand.hasAutostart) {
            RowSeparator()
            PressableRow(onClick = actions.openAutostart) {
                Text("Inicio automático", style = UiType.body, color = c.label,
                    modifier = Modifier.weight(1f))
                Chevron()
            }
        }
    }
    // The brand tip is shown under the card whether or not the autostart row appears.
    GroupFooter(state.brand.tip)

    AccessSettings(access = state.access, actions = actions)

    CoachSettings(
        state.coach,
        actions.setCoach,
        actions.openFutureSelf,
    )

    GroupHeader("Apariencia")
    GroupFooter("Auto: claro de día y oscuro en tus horas de noche.")
    Spacer(Modifier.height(10.dp))
    // Each option pairs a ThemeMode with its label; state.themeMode picks which segment is
    // highlighted, and a tap passes the chosen ThemeMode to setThemeMode.
    SegmentedControl(
        options = listOf(
            ThemeMode.LIGHT to "Claro",
            ThemeMode.AUTO to "Auto",
            ThemeMode.DARK to "Oscuro",
        ),
        selected = state.themeMode,
        onSelect = actions.setThemeMode,
        modifier = Modifier.fillMaxWidth(),
    )

    GroupHeader("Diagnóstico")
    GroupCard {
        SwitchRow("Modo inspección", state.inspectMode, onChange = actions.toggleInspect)
    }
    GroupFooter(
        "Vuelca a Logcat los identificadores de la ventana actual para actualizar las " +
            "reglas. Mientras está activo no se bloquean los videos cortos; las entradas y la " +
            "noche siguen igual."
    )
    // The Logcat command appears only while inspect mode is on. The first padding aligns it with
    // card content; the padding after clip and background adds inner space inside the rounded
    // fill.
    if (state.inspectMode) {
        // Hint showing the logcat command that reads the inspection dump
        Text(
            "adb logcat -s NorvoriaInspect",
            style = UiType.footnote,
            color = c.label,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .padding(start = Ui.cardPadding, top = 8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(c.fill)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }

    GroupHeader("Acerca de")
    GroupCard {
        // InfoRow uppercases the value, so this shows as "VERSIÓN " followed by the rules version.
        InfoRow("Reglas de detección", "Versión ${state.rulesVersion}")
        RowSeparator()
        InfoRow("Estadísticas", "Solo en este teléfono")
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    val c = Ui.colors
    // heightIn keeps each row at least 52dp tall, even when the text is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = Ui.cardPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, pushing the value to the row's end.
        Text(label, style = UiType.body, color = c.label, modifier = Modifier.weight(1f))
        Text(value.uppercase(), style = UiType.mono, color = c.secondary)
    }
}
