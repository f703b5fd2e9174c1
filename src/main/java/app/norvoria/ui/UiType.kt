package app.norvoria.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Named text styles the UI uses for all text: Funnel Display for the
 * display and title sizes, Instrument Sans for the rest.
 */
object UiType {
    /**
     * Line height equals font size, so wrapped lines get no extra leading; -1.9sp tracking is
     * about 4% of 46sp.
     */
    val display = TextStyle(
        fontFamily = funnelDisplay,
        fontWeight = FontWeight.Medium,
        fontSize = 46.sp,
        lineHeight = 46.sp,
        letterSpacing = (-1.9).sp,
    )
    val largeTitle = TextStyle(
        fontFamily = funnelDisplay,
        fontWeight = FontWeight.Medium,
        fontSize = 34.sp,
        lineHeight = 36.sp,
        letterSpacing = (-1.3).sp,
    )
    /**
     * Tracking shrinks faster than size: -0.7sp on 24sp is about 3%, against 4% for display.
     */
    val title = TextStyle(
        fontFamily = funnelDisplay,
        fontWeight = FontWeight.Medium,
        fontSize = 24.sp,
        lineHeight = 27.sp,
        letterSpacing = (-0.7).sp,
    )
    val headline = TextStyle(
        fontFamily = instrumentSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 22.sp,
        letterSpacing = (-0.2).sp,
    )
    val body = TextStyle(
        fontFamily = instrumentSans,
        fontWeight = FontWeight.Normal,
        fontSize = 17.sp,
        lineHeight = 23.sp,
        letterSpacing = (-0.1).sp,
    )
    val subhead = TextStyle(
        fontFamily = instrumentSans,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 20.sp,
    )
    val footnote = TextStyle(
        fontFamily = instrumentSans,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    val caption = TextStyle(
        fontFamily = instrumentSans,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
    /**
     * Same size and line height as footnote, told apart only by Medium weight and 0.2sp tracking.
     */
    val mono = TextStyle(
        fontFamily = instrumentSans,
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.2.sp,
    )
    // Medium weight with tabular figures on, so digits keep fixed columns.
    val monoBody = TextStyle(
        fontFamily = instrumentSans,
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontFeatureSettings = TabularNumbers,
    )

    /**
     * OpenType feature tag for tabular figures, the same string monoBody passes in
     * fontFeatureSettings.
     */
    const val TabularNumbers = "tnum"
}
