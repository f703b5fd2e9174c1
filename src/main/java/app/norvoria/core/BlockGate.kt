package app.norvoria.core

import app.norvoria.rules.RuleSet

/**
 * Decide, para cada ventana, si el servicio evalúa las reglas del paquete o sale antes.
 */
class BlockGate(
    private val ruleSet: RuleSet,
    private val debouncer: Debouncer,
) {

    fun check(packageName: String?, settings: Settings, wallClockMs: Long, monotonicMs: Long): Gate {
        val rules = ruleSet.forPackage(packageName) ?: return Gate.UnknownApp
        // Inspect mode comes before the pause and debounce checks, so it works while paused.
        if (settings.inspectMode) return Gate.Inspect(rules)
        if (settings.isPaused(wallClockMs)) return Gate.Paused

        // Antirrebote: durante la ráfaga sale antes.
        if (!debouncer.isReady(monotonicMs)) return Gate.Debounced

        if (settings.redirectToLite && rules.key == "instagram") return Gate.Redirect(rules)

        // Disabled only if the app is off and it has no feed rules or its feed is off too.
        if (!settings.isAppEnabled(rules.key)
            && (rules.feedRules.isEmpty() || !settings.isAppEnabled(rules.feedKey))
        ) return Gate.AppDisabled

        return Gate.Evaluate(rules)
    }

    /** Registra que se disparó una acción, para el antirrebote. */
    fun onActionFired(monotonicMs: Long) {
        debouncer.mark(monotonicMs)
    }
}
