/*
 * Shows a three-tab screen whose selected tab survives recreation and whose pages crossfade inside
 * a layer registered as a haze source. A compact top bar and a floating pill tab bar get the same
 * HazeState and are drawn over that layer. Each tab keeps its own ScrollState, created here. The
 * visible page scrolls it, and the top bar reads it to decide when to fade in. Selecting in the
 * tab bar writes `tab` through onSelect. That drives the crossfade, the top bar title and the
 * badge that slides under the active tab. Back returns to TODAY from any other tab.
 */
package app.norvoria.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

/**
 * Sizes shared by separate pieces. TabPage's bottom padding adds TabBarHeight and TabBarBottomGap
 * so the last content clears the floating bar. The tab bar box is CatPeek taller than the pill so
 * the lifted badge still fits inside it.
 */
private val TopBarHeight = 44.dp
private val TabBarHeight = 60.dp
private val TabBarBottomGap = 12.dp
private val CatHead = 44.dp
private val CatPeek = 20.dp

@Composable
fun MainScreen(state: MainUiState, actions: MainActions) {
    // Tab is an enum, so rememberSaveable can store it and the selected tab is restored after
    // configuration changes.
    var tab by rememberSaveable { mutableStateOf(Tab.TODAY) }
    val hazeState = rememberHazeState()

    // These are hoisted here instead of living in TabPage because Crossfade disposes the outgoing
    // page. Keeping them here keeps each tab's position and lets CompactTopBar read the same state
    // the page scrolls.
    val todayScroll = rememberScrollState()
    val appsScroll = rememberScrollState()
    val settingsScroll = rememberScrollState()
    // Cada pestaña conserva su propio estado de scroll.
    fun scrollOf(t: Tab) = when (t) {
        Tab.TODAY -> todayScroll
        Tab.APPS -> appsScroll
        Tab.SETTINGS -> settingsScroll
    }

    // Enabled only away from TODAY. On TODAY the handler is off and back reaches the system as
    // usual.
    BackHandler(enabled = tab != Tab.TODAY) { tab = Tab.TODAY }

    Box(modifier = Modifier.fillMaxSize()) {
        // Only the background and pages are inside the haze source. The bars are siblings drawn
        // after it, so they sit on top and are not part of the blurred content.
        Box(modifier = Modifier.fillMaxSize().hazeSource(hazeState)) {
            AppBackground()
            // During the 180 ms fade both pages are composed. Passing `current` rather than `tab`
            // to scrollOf keeps the outgoing page on its own scroll state.
            Crossfade(tab, label = "tab", animationSpec = tween(180)) { current ->
                TabPage(scroll = scrollOf(current)) {
                    when (current) {
                        Tab.TODAY -> TodayTab(state, actions)
                        Tab.APPS -> AppsTab(state, actions)
                        Tab.SETTINGS -> SettingsTab(state, actions)
                    }
                }
            }
        }

        // Uses the target tab's scroll state, so the bar reacts to the new page as soon as the tab
        // changes, even while the crossfade runs.
        CompactTopBar(title = tab.title, scroll = scrollOf(tab), hazeState = hazeState)
        TextTabBar(
            tab = tab,
            onSelect = { tab = it },
            hazeState = hazeState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun TabPage(scroll: ScrollState, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before the insets and padding, so the padding sits inside the scrolled
    // content and scrolls away with it. The bottom padding is 60 + 12 + 56 = 128 dp, plus the
    // navigation bar inset, so content can scroll fully above the tab bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .padding(horizontal = Ui.screenPadding)
            .navigationBarsPadding()
            .padding(top = 20.dp, bottom = TabBarHeight + TabBarBottomGap + 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun TabTitle(title: String, overline: String? = null) {
    // With a null overline only the large title is shown.
    if (overline != null) SectionLabel(overline, modifier = Modifier.padding(bottom = 6.dp))
    Text(
        title,
        style = UiType.largeTitle,
        color = Ui.colors.label,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
private fun CompactTopBar(title: String, scroll: ScrollState, hazeState: HazeState) {
    val density = LocalDensity.current
    // ScrollState.value is in pixels, so the thresholds are converted. At density 3, 6 dp is 18 px
    // and 62 dp is 186 px.
    val visibleThreshold = with(density) { 6.dp.toPx() }
    val titleThreshold = with(density) { 62.dp.toPx() }
    // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel. Keying
    // on scroll rebuilds it when the tab, and so the state, changes.
    val visible by remember(scroll, visibleThreshold) { derivedStateOf { scroll.value > visibleThreshold } }
    val showTitle by remember(scroll, titleThreshold) { derivedStateOf { scroll.value > titleThreshold } }
    val alpha by animateFloatAsState(if (visible) 1f else 0f, tween(140), label = "topBar")
    val titleAlpha by animateFloatAsState(if (showTitle) 1f else 0f, tween(160), label = "topBarTitle")
    // The check uses the animated alpha, not `visible`. The bar stays composed while it fades out
    // and is dropped only once nearly transparent.
    if (alpha < 0.01f) return

    // clearAndSetSemantics with an empty block removes the bar and its title text from the
    // accessibility tree.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .frostedBar(hazeState, RectangleShape) { alpha }
            .clearAndSetSemantics { },
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .height(TopBarHeight),
            contentAlignment = Alignment.Center,
        ) {
            // The alpha is read inside the graphicsLayer lambda. Its animation frames update the
            // layer without recomposing the Text.
            Text(
                title,
                style = UiType.mono.copy(fontSize = 12.sp),
                color = Ui.colors.label,
                modifier = Modifier.graphicsLayer { this.alpha = titleAlpha },
            )
        }
        // A hairline separator that fades with the whole bar.
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .graphicsLayer { this.alpha = alpha }
                .background(Ui.colors.separator)
        )
    }
}

@Composable
private fun TextTabBar(
    tab: Tab,
    onSelect: (Tab) -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    val colors = Ui.colors
    val haptic = LocalHapticFeedback.current
    val tabs = Tab.entries
    val shape = CircleShape
    // In light mode the pill uses pillDark with white labels. In dark mode it uses the bar colour
    // with the label colour. Unselected tabs use the selected colour at 45% alpha.
    val pillFill = if (colors.isDark) colors.bar else pillDark
    val selectedColor = if (colors.isDark) colors.label else Color.White
    val unselectedColor = selectedColor.copy(alpha = 0.45f)
    // Total height is 20 + 60 = 80 dp. The pill is bottom-aligned inside it, leaving the top 20 dp
    // for the badge to rise into.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(bottom = TabBarBottomGap)
            .height(CatPeek + TabBarHeight),
    ) {
        // BoxWithConstraints: se necesita el ancho disponible para ubicar al gato
        // debajo de la pestaña activa.
        BoxWithConstraints(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(TabBarHeight),
        ) {
            // Columns have equal width because every Row cell below uses weight(1f). The badge
            // position depends on that.
            val colWidth = maxWidth / tabs.size
            val selIndex = tabs.indexOf(tab)
            // Spring poco amortiguado: el gato se desliza hasta el centro de la
            // pestaña activa con un leve sobreimpulso.
            val gatoX by animateDpAsState(
                targetValue = colWidth * selIndex + colWidth / 2f - CatHead / 2f,
                animationSpec = spring(dampingRatio = 0.62f, stiffness = 400f),
                label = "gatoX",
            )
            // Rebote del gato al cambiar de pestaña: inclinación rápida (tween 120ms)
            // y luego se asienta con una spring suave.
            val tilt = remember { Animatable(0f) }
            // Runs on first composition and again whenever selIndex changes. A new key cancels a
            // bounce still in progress, and the next one starts from the current tilt.
            LaunchedEffect(selIndex) {
                tilt.animateTo(-10f, tween(120))
                tilt.animateTo(0f, spring(dampingRatio = 0.35f, stiffness = 200f))
            }

            // Cápsula de la píldora.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(pillFill)
            )

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .selectableGroup(),
            ) {
                tabs.forEach { t ->
                    val selected = t == tab
                    // Each tab animates its own tint between the selected and unselected colours.
                    val color by animateColorAsState(
                        if (selected) selectedColor else unselectedColor, label = "tabTint",
                    )
                    // indication is null, so there is no ripple. Role.Tab inside selectableGroup
                    // exposes the row as a tab list to accessibility services.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .selectable(
                                selected = selected,
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                role = Role.Tab,
                                onClick = {
                                    if (!selected) {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        onSelect(t)
                                    }
                                },
                            )
                            .padding(top = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // maxLines = 1 keeps a long title from wrapping inside its equal-width
                        // column.
                        Text(
                            t.title,
                            style = UiType.mono.copy(
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            ),
                            color = color,
                            maxLines = 1,
                        )
                    }
                }
            }

            // El gato: flota por encima de la píldora (offset negativo de CatPeek),
            // sigue a la pestaña activa y rota con el rebote; borde del color de la
            // píldora.
            MarkBadge(
                Mood.Awake,
                colors.accent,
                Color.White,
                CatHead,
                Modifier
                    .offset { IntOffset(gatoX.roundToPx(), -CatPeek.roundToPx()) }
                    .graphicsLayer { rotationZ = tilt.value }
                    .border(3.dp, pillFill, CircleShape),
            )
        }
    }
}
