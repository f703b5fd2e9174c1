package app.norvoria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The setup step counter, shown as "step/total". */
internal val progressLabel: @Composable AnimatedContentScope.(Int) -> Unit = { step ->
    Text(
        text = "$step/${Progress.size}",
        color = Ui.colors.tertiary,
        style = UiType.monoBody,
    )
}

/** A number in the title style, with tabular figures so the digits keep their width. */
internal val numberLabel: @Composable AnimatedContentScope.(Int) -> Unit = { value ->
    Text(
        text = value.toString(),
        color = Ui.colors.label,
        style = UiType.title.copy(fontFeatureSettings = UiType.TabularNumbers),
    )
}

/**
 * A top-level val gives AnimatedContent the same lambda instance on every recomposition; the
 * SettingsDemo target passed in picks the scene.
 */
internal val settingsScene: @Composable AnimatedContentScope.(SettingsDemo) -> Unit = { demo ->
    SettingsScene(demo)
}

/** A small mock of a system settings screen: its title and the toggle to turn on, shown on. */
@Composable
private fun SettingsScene(demo: SettingsDemo) {
    val c = Ui.colors
    Column(Modifier.fillMaxWidth().cardSurface().padding(16.dp)) {
        Text(demo.screen, style = UiType.headline, color = c.label)
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            MarkBadge(Mood.Awake, c.accent, c.onAccent, 28.dp)
            Spacer(Modifier.width(10.dp))
            Text(demo.toggle, style = UiType.body, color = c.label, modifier = Modifier.weight(1f))
            Switch(checked = true, onCheckedChange = null)
        }
    }
}
