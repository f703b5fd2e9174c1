/*
 * Builds the Apps tab in Compose from MainUiState, turning every switch and row into a call on
 * MainActions. AppsTab draws one PlatformCard per entry in state.apps, then the notifications
 * section, then the filters sheet when it is open. Only the card whose key matches INSTAGRAM
 * receives the Lite summary, so the clean-version rows appear on that card alone. The cards keep
 * no state of their own. The one local flag, showFilters, is set by the card's Filters row and
 * cleared by the sheet's apply callback.
 */
package app.norvoria.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.norvoria.lite.LiteToggles

/**
 * Compared against each AppRow.key to pick the one card that is passed state.lite; any other key
 * gets null.
 */
private const val INSTAGRAM = "instagram" // AppRow.key para aplicar filtros de Lite

// ---------------- Apps ----------------

@Composable
fun ColumnScope.AppsTab(state: MainUiState, actions: MainActions) {
    // rememberSaveable keeps the sheet open across activity recreation, not just recomposition.
    var showFilters by rememberSaveable { mutableStateOf(false) }

    TabTitle("Apps", "Qué vigila Norvoria")
    Spacer(Modifier.height(12.dp))

    // Una tarjeta por plataforma: su icono + el lector (bloqueo/avisos) + su limpieza…
    state.apps.forEachIndexed { i, app ->
        if (i > 0) Spacer(Modifier.height(40.dp))
        // Keys must match exactly. If no app carries this key, no card shows the Lite rows, but
        // the sheet can still be opened and closed.
        val isInsta = app.key == INSTAGRAM
        PlatformCard(
            app = app,
            lite = if (isInsta) state.lite else null,
            onToggle = remember(actions, app) { { on: Boolean -> actions.toggleApp(app.key, on) } },
            onToggleFeed = remember(actions, app) { { on: Boolean -> actions.toggleApp(app.feedKey, on) } },
            onToggleHide = remember(actions, app) { { on: Boolean -> actions.toggleApp(app.hideKey, on) } },
            guarded = app.key in state.access.wanted.guardedApps,
            onGuard = remember(state, actions, app) {
                { on: Boolean ->
                    val w = state.access.wanted
                    // Builds a new wanted value with this app's key added when switched on or
                    // removed when off, and hands the whole copy to setAccess. The remember is
                    // keyed on state, so the lambda is rebuilt when state changes and reads the
                    // current wanted, not an old one.
                    actions.setAccess(w.copy(guardedApps = if (on) w.guardedApps + app.key else w.guardedApps - app.key))
                }
            },
            onOpenLite = actions.openLite,
            onRedirect = actions.setRedirectToLite,
            onOpenFilters = remember { { showFilters = true } },
        )
    }

    // Extra gap after the last card, since the per-card spacer only goes before cards after the
    // first.
    Spacer(Modifier.height(48.dp))
    NotificationsSection(state.notifications, actions)

    // The sheet is part of the tab's composition, so it lives only while showFilters is true.
    if (showFilters) {
        LiteFiltersSheet(
            toggles = state.lite.toggles,
            onApply = remember(state, actions) {
                { t: LiteToggles ->
                    showFilters = false
                    // The sheet always closes. setLiteToggles runs only when the result differs
                    // from the current toggles, so closing without changes writes nothing.
                    if (t != state.lite.toggles) actions.setLiteToggles(t)
                }
            },
        )
    }
}

/** Una tarjeta por plataforma: su icono, su lector (bloqueo/avisos) y su limpieza. */
@Composable
private fun PlatformCard(
    app: AppRow, lite: LiteSummary?,
    onToggle: (Boolean) -> Unit, onToggleFeed: (Boolean) -> Unit, onToggleHide: (Boolean) -> Unit,
    guarded: Boolean, onGuard: (Boolean) -> Unit,
    onOpenLite: () -> Unit, onRedirect: (Boolean) -> Unit,
    onOpenFilters: () -> Unit,
) {
    // Header row: icon, label taking the free width, and a short status on the right.
    val c = Ui.colors
    Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(app.key, app.label, installedIcon = app.icon, size = 28.dp)
        Spacer(Modifier.width(12.dp))
        Text(app.label, style = UiType.title, color = c.label, modifier = Modifier.weight(1f))
        // Not installed takes priority over the count. An installed app with 0 blocks shows "0
        // hoy", and any other count goes through formatCount before " hoy" is appended.
        val stateLbl = when {
            !app.installed -> "No instalada"
            app.blocksToday == 0 -> "0 hoy"
            else -> formatCount(app.blocksToday) + " hoy"
        }
        SectionLabel(stateLbl, color = c.tertiary)
    }

    GroupCard {
        // Toggle maestro: el lector de esta plataforma.
        SwitchRow(
            title = app.blockTitle,
            checked = app.enabled,
            onChange = onToggle,
            subtitle = app.blockSubtitle,
        )
        // Opcional: ocultar el botón de la barra.
        val hideTitle = app.hideTitle
        // When hideTitle is null, both the row and its separator are skipped, so no stray divider
        // is left.
        if (hideTitle != null) {
            RowSeparator()
            SwitchRow(
                title = hideTitle,
                checked = app.hideEnabled,
                onChange = onToggleHide,
                subtitle = "Desaparece de la barra y no se puede tocar",
            )
        }
        // Segunda palanca opcional, sobre el feed.
        val feedTitle = app.feedTitle
        // Same rule for the feed switch: no title, no row and no separator.
        if (feedTitle != null) {
            RowSeparator()
            SwitchRow(
                title = feedTitle,
                checked = app.feedEnabled,
                onChange = onToggleFeed,
                subtitle = app.feedSubtitle,
            )
        }
        // This separator is unconditional because the master switch above is always drawn.
        RowSeparator()
        // Pide un motivo al entrar: gasta una entrada del día.
        SwitchRow(
            title = "Pedir para qué entras",
            checked = guarded,
            onChange = onGuard,
            subtitle = "Gasta una de tus entradas del día",
        )
        // lite is non-null only for the Instagram card, per AppsTab.
        if (lite != null) {
            RowSeparator()
            // El limpiador: una versión web de Instagram sin Reels, publicidad ni sugeridos.
            // Acá se abre, se deja por defecto con "siempre" y se configuran los filtros.
            PressableRow(onClick = onOpenLite) {
                Column(Modifier.weight(1f)) {
                    Text("Abrir Instagram limpio", style = UiType.body, color = c.label)
                    Text("Versión web sin Reels, publicidad ni sugeridos",
                        style = UiType.footnote, color = c.secondary)
                }
                Chevron()
            }
            RowSeparator()
            SwitchRow(
                title = "Usar siempre la versión limpia",
                checked = lite.redirect,
                onChange = onRedirect,
                subtitle = "Al abrir la app de Instagram, Norvoria te trae aquí",
            )
            RowSeparator()
            PressableRow(onClick = onOpenFilters) {
                Text("Filtros", style = UiType.body, color = c.label, modifier = Modifier.weight(1f))
                // Counts the entries whose second value is true. With four entries of which two
                // are true, the label reads "2 activos".
                val activeCount = lite.toggles.entries().count { it.second }
                SectionLabel("$activeCount activos", color = c.secondary)
                Spacer(Modifier.width(6.dp))
                Chevron()
            }
        }
    }
}

/** Las notificaciones: el acceso que da la base y las categorías que Norvoria silencia. */
@Composable
private fun NotificationsSection(n: NotificationsUi, actions: MainActions) {
    val c = Ui.colors
    // Section header above the group card, spaced like the platform cards.
    SectionLabel("Notificaciones")
    Spacer(Modifier.height(10.dp))
    GroupCard {
        // El acceso a notificaciones es la base: sin él nada de esto funciona.
        PressableRow(onClick = actions.openNotificationAccess) {
            Text("Acceso a notificaciones", style = UiType.body, color = c.label,
                modifier = Modifier.weight(1f))
            // The status is uppercased and drawn in the danger color when access is off, so the
            // missing base permission stands out.
            Text((if (n.accessGranted) "Activo" else "Apagado").uppercase(),
                style = UiType.mono,
                color = if (n.accessGranted) c.secondary else c.danger)
            Spacer(Modifier.width(6.dp))
            Chevron()
        }
        // Each category gets a separator before it, so the access row above always stays first,
        // even when there are no categories.
        for (cat in n.categories) {
            RowSeparator()
            // Lowercases only the first character so the label fits after "Quitar". For example,
            // "Reels" becomes "Quitar reels".
            val lowerLabel = cat.label.replaceFirstChar { it.lowercase() }
            SwitchRow(
                title = "Quitar $lowerLabel",
                checked = cat.enabled,
                onChange = remember(actions, cat) {
                    { on: Boolean -> actions.toggleNotificationCategory(cat.id, on) }
                },
                subtitle = cat.description,
            )
        }
    }
    // With access off, the footer adds the instruction to enable it. With access on, it only
    // states which apps are affected.
    GroupFooter(
        if (n.accessGranted) {
            "Solo en Instagram, YouTube, TikTok y Facebook. Las demás apps no se tocan."
        } else {
            "Para que funcione, activa Norvoria en Acceso a notificaciones. " +
                "Solo actúa sobre Instagram, YouTube, TikTok y Facebook; las demás apps no se tocan."
        },
    )
}

/**
 * Trailing arrow drawn as plain text in the tertiary color, placed at the end of the pressable
 * rows above.
 */
@Composable
fun Chevron() {
    val c = Ui.colors
    Text("→", color = c.tertiary, style = UiType.monoBody, fontWeight = FontWeight.Normal)
}
