/*
 * Holds shared Compose pieces for settings-style screens: group headers and footers, separators,
 * switch and button rows, a segmented picker and pill buttons. Colors come from Ui.colors and the
 * horizontal inset from Ui.cardPadding, so row text, footers and row separators start at the same
 * inset. The rows and the picker put their click, toggle or select modifier before the padding, so
 * the padded area also takes taps.
 */
package app.norvoria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Title above a group of rows. */
@Composable
fun GroupHeader(text: String) {
    // The header sits 32 dp below what comes before it and only 10 dp above its own group.
    SectionLabel(text, Modifier.padding(top = 32.dp, bottom = 10.dp))
}

/** Note under a group of rows. */
@Composable
fun GroupFooter(text: String) {
    // The start padding equals the rows' horizontal padding, so the note lines up with the row
    // titles above it.
    Text(
        text,
        style = UiType.footnote,
        color = Ui.colors.tertiary,
        modifier = Modifier.padding(start = Ui.cardPadding, top = 8.dp),
    )
}

/** Full-width line between blocks of a screen. */
@Composable
fun Hairline() {
    HorizontalDivider(thickness = 1.dp, color = Ui.colors.separator)
}

/** Line between two rows of a group. */
@Composable
fun RowSeparator() {
    // Unlike Hairline, this line is inset from the start by the row padding and is half as thick.
    HorizontalDivider(Modifier.padding(start = Ui.cardPadding), thickness = 0.5.dp, color = Ui.colors.separator)
}

/** A row that flips [checked] when tapped anywhere on it. */
@Composable
fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit, subtitle: String? = null) {
    val c = Ui.colors
    // toggleable calls onChange with the negated value. Because it comes before padding, the whole
    // padded row is the touch target, and Role.Switch lets accessibility services announce it as a
    // switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = Ui.cardPadding, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes all the width the spacer and switch leave. Long titles
        // therefore wrap instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = UiType.body, color = c.label)
            // Without a subtitle the row still keeps its 52 dp minimum height.
            if (subtitle != null) Text(subtitle, style = UiType.footnote, color = c.secondary)
        }
        Spacer(Modifier.width(12.dp))
        // The row handles the tap, so the switch itself only shows the state.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = c.accent, checkedThumbColor = c.onAccentThumb),
        )
    }
}

/** A tappable row; [content] lays out left to right. */
@Composable
fun PressableRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The clickable comes before the padding, so taps in the padded area reach onClick too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Ui.cardPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** One choice out of [options] (value to label); the [selected] value sits on the thumb. */
@Composable
fun <T> SegmentedControl(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Ui.colors
    // The outer track is clipped and filled. Its 2 dp padding leaves a rim around the segments.
    Row(modifier.clip(Ui.controlShape).background(c.fill).padding(2.dp)) {
        for ((value, label) in options) {
            // Each option is compared with equals. If no value equals selected, no segment is
            // highlighted; two equal values would both be highlighted.
            val on = value == selected
            // Equal weights give every segment the same width. Clipping before background and
            // selectable keeps both the thumb and the ripple rounded.
            Box(
                Modifier
                    .weight(1f)
                    .clip(Ui.controlShape)
                    .background(if (on) c.segmentThumb else Color.Transparent)
                    .selectable(selected = on, role = Role.Tab, onClick = { onSelect(value) })
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels stay on one line so all segments keep the same height.
                Text(label, style = UiType.subhead, color = if (on) c.label else c.secondary, maxLines = 1)
            }
        }
    }
}

/** The screen's main action: a full-width accent pill. */
@Composable
fun FilledButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = Ui.colors
    // Clipping before the background and the clickable makes both the fill and the ripple take the
    // pill shape.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(CircleShape)
            .background(c.accent)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = UiType.headline, color = c.onAccent)
    }
}

/** A quieter pill button: tinted fill, label in [color]. */
@Composable
fun SoftButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Ui.colors.accent) {
    // Unlike FilledButton, this button has no fillMaxWidth: its width follows the label plus 18 dp
    // on each side.
    Box(
        modifier
            .heightIn(min = 46.dp)
            .clip(CircleShape)
            .background(Ui.colors.fill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = UiType.headline, color = color)
    }
}

/** First letter of [label] on a tinted tile, for apps with no icon. */
@Composable
fun Monogram(label: String, modifier: Modifier = Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(percent = 28)).background(Ui.colors.fill),
        contentAlignment = Alignment.Center,
    ) {
        // An empty label gives an empty tile. uppercase() does not depend on the device locale.
        Text(label.take(1).uppercase(), style = UiType.headline, color = Ui.colors.secondary)
    }
}
