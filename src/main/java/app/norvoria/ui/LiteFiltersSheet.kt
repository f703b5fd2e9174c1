/*
 * Shows a full-height modal bottom sheet for switching the fields of a LiteToggles value on and
 * off. The sheet works on its own copy of the toggles, and each switch swaps in a copy with one
 * field changed. The caller only gets the result through onApply, which runs when the sheet is
 * dismissed or when "Listo" is tapped. Section labels from SheetSection head the two switch
 * groups, "Bloqueo" and "Feed".
 */
package app.norvoria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.norvoria.lite.LiteToggles

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiteFiltersSheet(toggles: LiteToggles, onApply: (LiteToggles) -> Unit) {
    val colors = Ui.colors
    // Edits stay local until the sheet closes. Without a key, remember keeps this copy, so new
    // toggles passed while the sheet is open are ignored.
    var toggles by remember { mutableStateOf(toggles) }
    // With skipPartiallyExpanded set to true, the sheet opens straight to full height and has no
    // half-height resting point.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Tapping the scrim, pressing back or swiping down all call onApply with the current copy, so
    // closing the sheet saves the edits rather than discarding them.
    ModalBottomSheet(
        onDismissRequest = { onApply(toggles) },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = colors.background,
        contentColor = colors.label,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = {
            // Asa de arrastre.
            Box(
                Modifier
                    .padding(top = 8.dp, bottom = 4.dp)
                    .width(36.dp)
                    .height(5.dp)
                    .background(colors.tertiary, CircleShape),
            )
        },
    ) {
        // verticalScroll lets the content scroll when it is taller than the sheet, and
        // navigationBarsPadding keeps the last rows clear of the system navigation bar.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = Ui.screenPadding)
                .padding(bottom = 24.dp),
        ) {
            // Encabezado de la hoja: título a la izquierda + acción "Listo" a la
            // derecha.
            Row(
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the width "Listo" does not use, which pushes
                // "Listo" to the right edge.
                Text("Instagram", style = UiType.title, color = colors.label,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 4.dp))
                // The label has no ripple because indication is null, and it is announced as a
                // button. It calls onApply with the current copy, but nothing here hides
                // sheetState, so any closing after the tap is up to the caller.
                Text(
                    "Listo",
                    style = UiType.body,
                    color = colors.accent,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button,
                            onClick = { onApply(toggles) },
                        )
                        .padding(vertical = 12.dp, horizontal = 4.dp),
                )
            }

            // ── Bloqueo ──
            SheetSection("Bloqueo")
            GroupCard {
                // Each onChange assigns a whole new copy to the state. That assignment triggers
                // recomposition, so the switch redraws from toggles. For example, turning on
                // "Quitar Reels" while hideReels is false stores copy(hideReels = true) and leaves
                // every other field as it was.
                SwitchRow(
                    title = "Quitar Reels",
                    checked = toggles.hideReels,
                    onChange = { v -> toggles = toggles.copy(hideReels = v) },
                    subtitle = "Sin pestaña ni feed infinito",
                )
                // Separators go only between rows inside a group, so no line appears under the
                // last row.
                RowSeparator()
                SwitchRow(
                    title = "Explorar solo como buscador",
                    checked = toggles.searchOnlyExplore,
                    onChange = { v -> toggles = toggles.copy(searchOnlyExplore = v) },
                    subtitle = "Sin cuadrícula de recomendaciones",
                )
            }
            // This fixed 20.dp gap separates the "Bloqueo" group from the "Feed" group.
            Spacer(Modifier.height(20.dp))

            // ── Feed ──
            SheetSection("Feed")
            GroupCard {
                SwitchRow(
                    title = "Solo cuentas que sigo",
                    checked = toggles.followingOnly,
                    onChange = { v -> toggles = toggles.copy(followingOnly = v) },
                    subtitle = "Abre siempre el feed Siguiendo",
                )
                RowSeparator()
                SwitchRow(
                    title = "Ocultar publicidad",
                    checked = toggles.hideAds,
                    onChange = { v -> toggles = toggles.copy(hideAds = v) },
                )
                RowSeparator()
                SwitchRow(
                    title = "Ocultar sugeridos",
                    checked = toggles.hideSuggested,
                    onChange = { v -> toggles = toggles.copy(hideSuggested = v) },
                    subtitle = "Sugerencias y cuentas que no sigo",
                )
                RowSeparator()
                SwitchRow(
                    title = "Ocultar reels de cuentas que sigo",
                    checked = toggles.hideFeedReels,
                    onChange = { v -> toggles = toggles.copy(hideFeedReels = v) },
                )
            }
            // onApply is the only way toggles leave this sheet.
            GroupFooter("Los cambios se aplican al cerrar esta hoja.")
        }
    }
}

/**
 * Draws the small grey label above a group. The start padding uses Ui.cardPadding so the label
 * text lines up with the card content below it.
 */
@Composable
private fun SheetSection(text: String) {
    Text(
        text,
        style = UiType.footnote,
        color = Ui.colors.secondary,
        modifier = Modifier.padding(start = Ui.cardPadding, bottom = 8.dp),
    )
}
