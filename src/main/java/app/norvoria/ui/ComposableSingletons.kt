package app.norvoria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The setup step counter, shown as "step/total". */
internal val progressLabel: @Composable AnimatedContentScope.(Int) -> Unit = { step ->
    Text(
        text = "$step/${Progress.size}",
        color = Ui.colors.tertiary,
        style = UiType.monoBody,
    )
}

/** Empty content for a step scaffold. */
internal val stepScaffoldSlot: @Composable ColumnScope.() -> Unit = {}

/** A number in the title style, with tabular figures so the digits keep their width. */
internal val numberLabel: @Composable AnimatedContentScope.(Int) -> Unit = { value ->
    Text(
        text = value.toString(),
        color = Ui.colors.label,
        style = UiType.title.copy(fontFeatureSettings = "tnum"),
    )
}

/**
 * A top-level val gives AnimatedContent the same lambda instance on every recomposition; the
 * SettingsDemo target passed in picks the scene.
 */
internal val settingsScene: @Composable AnimatedContentScope.(SettingsDemo) -> Unit = { demo ->
    SettingsScene(demo)
}

/** Empty content for a tile. */
internal val emptyTileContent: @Composable BoxScope.() -> Unit = {}
