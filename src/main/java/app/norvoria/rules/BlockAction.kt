package app.norvoria.rules

/**
 * What a rule does when it matches. Each value needs a label in AppRules.summary.
 */
enum class BlockAction {
    /** Vuelve a la pantalla anterior. */
    BACK,

    /** Manda a la pantalla de inicio. */
    HOME,

    /** Toca el nodo indicado en [DetectionRule.click]. */
    CLICK,
}
