package app.norvoria.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // Keyed on canPause and actions so the lambda never keeps a stale permission; the row
        // stays pressable but does nothing when pausing isn't allowed.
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
            SectionLabel(
                when {
                    // Night is checked first, so it hides the remaining count.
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
    // Negative input counts as zero, and adding 999 before dividing rounds partial seconds up: 1
    // ms shows "00:01", 60000 ms "01:00". Minutes are never capped at 59, so 3600000 ms shows
    // "60:00".
    val totalSeconds = (remainingMs.coerceAtLeast(0L) + 999L) / 1000L
    return "%02d:%02d".format(totalSeconds / 60L, totalSeconds % 60L)
}
