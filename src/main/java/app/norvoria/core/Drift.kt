package app.norvoria.core

/**
 * Niveles de desvío del plan, de menor a mayor.
 */
enum class Drift {
    /**
     * compareTo and ordinal follow declaration order, so new levels go in severity order.
     */
    None,

    Nudge,

    Kick
}
