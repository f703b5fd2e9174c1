package app.norvoria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Hero tile: picks its art and caption from the access state.
@Composable
private fun HeroTile(ui: AccessUi) {
    val config = ui.config
    // Night is checked first, so the night art shows even when no entries remain.
    val art = when {
        ui.nightNow -> Art.NIGHT
        config.dailyEntries == 0 || ui.remaining == 0 -> Art.SPENT
        else -> Art.DAY
    }
    val caption = when {
        // With no guarded apps there is no caption at all, even at night.
        config.guardedApps.isEmpty() -> null
        ui.nightNow -> {
            "Vuelve a las " + hourLabel(config.nightEndHour)
        }
        // A zero allowance gets its own wording instead of "0 de 0".
        config.dailyEntries == 0 -> "Cero entradas al d\u00eda"
        else -> "${ui.remaining} de ${config.dailyEntries} \u00b7 ${config.sessionMinutes} min cada una"
    }

    Tile(art) {
        if (caption != null) {
            // The first padding insets the white pill 14dp from the tile corner; the second,
            // applied after the background, pads the text inside the pill.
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
    2 -> "dos"
    3 -> "tres"
    4 -> "cuatro"
    5 -> "cinco"
    else -> n.toString()
}
