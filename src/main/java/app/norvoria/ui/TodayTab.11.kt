package app.norvoria.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Toggle de periodo: negrita y color de etiqueta cuando está seleccionado. */
@Composable
private fun PeriodToggle(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // With no ripple, selection shows only through weight and colour; Role.Tab still tells
    // accessibility services it is a tab.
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
    // Both-zero must be checked before the equality case, or a day with none after a day with none
    // would read "Igual que ayer".
    today == 0 && yesterday == 0 -> "Ayer tampoco hubo ninguno"
    today - yesterday == 0 -> "Igual que ayer"
    // The gap is always positive here and formatted in Spanish, so 1500 against 200 gives "1.300
    // más que ayer".
    today - yesterday > 0 -> "${formatCount(today - yesterday)} más que ayer"
    else -> "${formatCount(yesterday - today)} menos que ayer"
}

/** Día de la semana en español ("lunes"). */
private fun dayName(date: LocalDate): String =
    date.dayOfWeek.getDisplayName(TextStyle.FULL, Spanish)

/**
 * Spanish groups thousands with "." and uses "," for decimals.
 */
private val Spanish: Locale = Locale.forLanguageTag("es")
