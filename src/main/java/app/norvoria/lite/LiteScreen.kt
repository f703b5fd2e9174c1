/*
 * Lays out a browsing screen with a top bar, a thin load-progress strip, a hosted WebView below
 * them and, when one is supplied, a fullscreen video view drawn over everything. It holds no state
 * of its own. Page state, counts and flags come in as parameters, and taps go back out through
 * callbacks. Before hosting an Android view, the screen first removes it from any existing parent.
 */
package app.norvoria.lite

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.norvoria.ui.AppBackground
import app.norvoria.ui.LiteFiltersSheet
import app.norvoria.ui.Ui
import app.norvoria.ui.UiType

/**
 * onCloseFilters receives whatever toggles the filters sheet applies. The sheet is composed after
 * the main Box, so it draws above the page.
 */
@Composable
fun LiteScreen(
    webView: WebView,
    loading: Boolean,
    progress: Int,
    hiddenOnPage: Int,
    adsOnPage: Int,
    fullscreenView: View?,
    filtersOpen: Boolean,
    toggles: LiteToggles,
    onHome: () -> Unit,
    onReload: () -> Unit,
    onOpenFilters: () -> Unit,
    onCloseFilters: (LiteToggles) -> Unit,
) {
    val colors = Ui.colors

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            LiteTopBar(
                hiddenOnPage = hiddenOnPage,
                adsOnPage = adsOnPage,
                onHome = onHome,
                onReload = onReload,
                onOpenFilters = onOpenFilters,
            )

            // The alpha animates towards 1 while loading and towards 0 afterwards, so the strip
            // fades out instead of disappearing abruptly. Its width keeps following progress
            // throughout.
            val alpha by animateFloatAsState(
                targetValue = if (loading) 1f else 0f,
                label = "loading",
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(colors.separator),
            ) {
                // The progress value is clamped before it is turned into a width fraction. For
                // example, 0 becomes 3 and gives a 3% sliver, 45 gives 0.45 of the width, and 150
                // is capped at full width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.coerceIn(3, 100) / 100f)
                        .fillMaxHeight()
                        .graphicsLayer { this.alpha = alpha }
                        .background(colors.accent),
                )
            }

            // AndroidView runs the factory only once for each placement. The WebView is detached
            // first because adding a view that already has a parent throws an
            // IllegalStateException.
            AndroidView(
                factory = { webView.detachedFromParent() },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }

        // Fullscreen video renders in its own view on top of the WebView.
        if (fullscreenView != null) {
            // Keying on the view instance makes a different fullscreen view recreate the
            // AndroidView. Without the key, the factory would not run again and the old view would
            // stay on screen.
            key(fullscreenView) {
                AndroidView(
                    factory = { fullscreenView.detachedFromParent() },
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                )
            }
        }
    }

    if (filtersOpen) LiteFiltersSheet(toggles = toggles, onApply = onCloseFilters)
}

/**
 * If the receiver's parent is a ViewGroup, the view is removed from it; otherwise nothing changes.
 * The same view is returned so it can be used directly as a factory result.
 */
private fun <T : View> T.detachedFromParent(): T {
    (parent as? ViewGroup)?.removeView(this)
    return this
}

@Composable
private fun LiteTopBar(
    hiddenOnPage: Int,
    adsOnPage: Int,
    onHome: () -> Unit,
    onReload: () -> Unit,
    onOpenFilters: () -> Unit,
) {
    val colors = Ui.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
    ) {
        BarAction(label = "Recargar", onClick = onReload, modifier = Modifier.align(Alignment.CenterStart))
        // The centre title is tappable but shows no ripple because indication is null. Role.Button
        // and the contentDescription let accessibility services announce it as a single button.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onHome,
                )
                .semantics { contentDescription = "Instagram, ir al inicio" }
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Instagram", color = colors.label, style = UiType.headline)
            Text(
                text = hiddenSummary(hiddenOnPage, adsOnPage),
                color = if (hiddenOnPage > 0) colors.accent else colors.secondary,
                style = UiType.caption.copy(fontFeatureSettings = UiType.TabularNumbers),
            )
        }
        BarAction(label = "Filtros", onClick = onOpenFilters, modifier = Modifier.align(Alignment.CenterEnd))
    }
}

/**
 * The ad count is appended only when something is hidden. For example, (0, 5) gives "Nada oculto
 * aquí", (1, 0) gives "1 oculto", and (3, 2) gives "3 ocultos · 2 anuncios". Negative counts fall
 * through to the plural wording.
 */
fun hiddenSummary(hidden: Int, ads: Int): String {
    if (hidden == 0) return "Nada oculto aquí"
    val h = if (hidden == 1) "1 oculto" else "$hidden ocultos"
    if (ads == 0) return h
    return "$h · ${if (ads == 1) "1 anuncio" else "$ads anuncios"}"
}

@Composable
private fun BarAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The action fills the bar's full height, and its padding sits inside the clickable area.
    // Together these make the whole end region of the bar the tap target, not just the text.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = Ui.screenPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Ui.colors.accent, style = UiType.body)
    }
}
