package app.norvoria.ui

import app.norvoria.core.Coach
import app.norvoria.core.RiskHour

/**
 * hours starts as 24 zeros, so slots 0 to 23 exist before anything loads.
 */
data class CoachUi(
    val coach: Coach = Coach(),
    val hours: List<Int> = List(24) { 0 },
    val risk: RiskHour? = null,
    val steps: Int = 0,
    val bonusToday: Int = 0,
    val futureSet: Boolean = false,
)
