package app.norvoria.core

import java.time.LocalDate

/**
 * Un día del historial: cuántos intentos se frenaron ese día y si es hoy.
 * Pura: sin Android, lista para probar.
 */
data class DayBar(
    val date: LocalDate,
    val count: Int,
    val isToday: Boolean
)
