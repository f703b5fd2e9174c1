package app.norvoria.ui

import app.norvoria.lite.LiteToggles

/** Lite's toggles, redirect state and hidden-item counts. */
data class LiteSummary(
  val toggles: LiteToggles,
  val redirect: Boolean,
  val hiddenToday: Int,
  val adsWeek: Int,
  val suggestedWeek: Int,
  val unfollowedWeek: Int,
) {
  /**
   * Sums only the weekly counts; hiddenToday is not included.
   */
  val hiddenWeek: Int get() = adsWeek + suggestedWeek + unfollowedWeek
}
