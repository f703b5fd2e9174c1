package app.norvoria.ui

import androidx.compose.ui.graphics.Color

/**
 * Las láminas: formato (ancho o no), fondo, tinta y estado de ánimo.
 */
enum class Art(val wide: Boolean, val background: Color, val ink: Color, val mood: Mood) {
    // portadas anchas
    DAY(true, TileColors.day, Ink, Mood.Awake),
    NIGHT(true, TileColors.night, Paper, Mood.Sleep),
    GATE(true, Cobalt, Paper, Mood.Awake),
    /**
     * Narrow AWAKE, WAIT and SLEEP reuse the backgrounds of wide DAY, GATE and NIGHT. GATE and
     * WAIT differ in mood.
     */
    AWAKE(false, TileColors.day, Ink, Mood.Awake),
    WAIT(false, Cobalt, Paper, Mood.Wait),
    SLEEP(false, TileColors.night, Paper, Mood.Sleep),
    SPENT(false, Color(0xFFFDC4D5), Ink, Mood.Spent),
    DONE(false, Color(0xFFB7F0D6), Ink, Mood.Done)
}
