package app.norvoria.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

@Composable
fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        style = UiType.mono.copy(color = Ui.colors.secondary)
    )
}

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

@Composable
fun GroupedList(content: @Composable ColumnScope.() -> Unit) {
    val colors = Ui.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.groupedCell),
        content = content
    )
}

@Composable
private fun Alerts(state: MainUiState, actions: MainActions) {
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
    // A blocked gate replaces the battery alert instead of stacking with it. The battery alert
    // shows only while the service is on.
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
 * The order of checks sets priority: no guarded apps beats night, and night beats the daily count.
 * dailyEntries == 0 is checked before remaining == 0, so a zero-entry setup reads as closed all
 * day rather than used up.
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
            // One entry gets its own singular sentence, so the plural form below only ever sees 2
            // or more.
            access.remaining == 1 -> "Te queda una entrada."
            else -> "Te quedan ${numberWord(access.remaining)} entradas."
        },
        color = Ui.colors.label,
        style = UiType.display
    )
}
