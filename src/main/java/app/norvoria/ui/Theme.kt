package app.norvoria.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import app.norvoria.R

/** Dark palette. */
private val DarkPalette =
    UiPalette(
        isDark = true,
        background = Color(0xFF1F1F1F),
        card = Color(0xFF2A2A2A),
        cardBorder = Color(0xFF3A3A3A),
        barTint = Color(0xEB1F1F1F),
        glassBarTint = Color(0xEB1F1F1F),
        barFallback = Color(0xFA1F1F1F),
        label = Color(0xFFECECEC),
        secondary = Color(0xFFB4B4B4),
        tertiary = Color(0xFF7E7E7E),
        bar = Color(0xFF2F2F2F),
        fill = Color(0x12_FFFFFF),
        separator = Color(0xFF3A3A3A),
        accent = Color(0xFF9DB6F2),
        onAccent = Color(0xFF1F1F1F),
        segmentThumb = Color(0xFF3A3A3A),
        warning = Color(0xFFE6B35C),
        danger = Color(0xFFF08A7E),
    )

/** Light palette. */
private val LightPalette =
    UiPalette(
        isDark = false,
        background = Color(0xFFF0F1F5),
        card = Color(0xFFFFFFFF),
        cardBorder = Color(0xFFD9DBE3),
        barTint = Color(0xEBF0F1F5),
        glassBarTint = Color(0xEBF0F1F5),
        barFallback = Color(0xFAF0F1F5),
        label = Color(0xFF0F1013),
        secondary = Color(0xFF3A3C44),
        tertiary = Color(0xFF8A8C96),
        bar = Color(0xFFD9DBE3),
        fill = Color(0x0F_0F1013),
        separator = Color(0xFFE3E5EE),
        accent = Color(0xFF2E4BE8),
        onAccent = Color(0xFFFFFFFF),
        segmentThumb = Color(0xFFFFFFFF),
        warning = Color(0xFF9A5B00),
        danger = Color(0xFFC4001A),
    )

// Theme-independent dark pill colour.
val pillDark = Color(0xFF15161A)

/**
 * Composables outside NorvoriaTheme get the dark palette. A static local makes every reader under
 * the provider recompose when the palette changes.
 */
internal val LocalPalette = staticCompositionLocalOf { DarkPalette }

@Composable
fun NorvoriaTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    // One flag picks both the custom palette and the Material scheme, so the two always agree.
    val palette = if (dark) DarkPalette else LightPalette
    val scheme =
        if (dark) {
            // Material surface is mapped to background, not palette.surface, so default Material
            // containers blend into the page.
            darkColorScheme(
                primary = palette.accent,
                onPrimary = palette.onAccent,
                background = palette.background,
                onBackground = palette.label,
                surface = palette.background,
                onSurface = palette.label,
                onSurfaceVariant = palette.secondary,
                outlineVariant = palette.separator,
            )
        } else {
            lightColorScheme(
                primary = palette.accent,
                onPrimary = palette.onAccent,
                background = palette.background,
                onBackground = palette.label,
                surface = palette.background,
                onSurface = palette.label,
                onSurfaceVariant = palette.secondary,
                outlineVariant = palette.separator,
            )
        }
    // The provider wraps MaterialTheme so content can read both LocalPalette and MaterialTheme
    // colours.
    CompositionLocalProvider(LocalPalette provides palette) {
        // Only these six text styles use instrumentSans. Every other style keeps the default
        // Typography font family.
        MaterialTheme(
            colorScheme = scheme,
            typography =
                Typography().let { base ->
                    Typography(
                        titleMedium = base.titleMedium.copy(fontFamily = instrumentSans),
                        bodyLarge = base.bodyLarge.copy(fontFamily = instrumentSans),
                        bodyMedium = base.bodyMedium.copy(fontFamily = instrumentSans),
                        bodySmall = base.bodySmall.copy(fontFamily = instrumentSans),
                        labelLarge = base.labelLarge.copy(fontFamily = instrumentSans),
                        labelMedium = base.labelMedium.copy(fontFamily = instrumentSans),
                    )
                },
            content = content,
        )
    }
}

/**
 * The same weight sets both the matching FontWeight and the variable font's weight axis. For
 * example, 600 gives FontWeight(600) and a weight axis of 600, so one font file can draw several
 * weights.
 */
private fun variable(
    res: Int,
    weight: Int,
) = Font(
    resId = res,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Only weights 400 to 600 are declared here. A request for another weight gets one of these.
 */
val funnelDisplay = FontFamily(
    variable(R.font.funnel_display, 400),
    variable(R.font.funnel_display, 500),
    variable(R.font.funnel_display, 600),
)

/**
 * Unlike funnelDisplay, this family also declares weight 700.
 */
val instrumentSans = FontFamily(
    variable(R.font.instrument_sans, 400),
    variable(R.font.instrument_sans, 500),
    variable(R.font.instrument_sans, 600),
    variable(R.font.instrument_sans, 700),
)
