package app.norvoria.core

import app.norvoria.rules.AppRules

/**
 * Outcome of gating an app; the data variants carry the app's rules.
 */
sealed interface Gate {
    data object AppDisabled : Gate

    data object Paused : Gate

    data object Debounced : Gate

    data object UnknownApp : Gate

    data class Evaluate(val app: AppRules) : Gate

    data class Inspect(val app: AppRules) : Gate

    data class Redirect(val app: AppRules) : Gate
}
