package app.norvoria.rules

/** Grupos de reglas que el usuario puede activar o desactivar. */
enum class RuleGroup {
    /**
     * Each rule has exactly one group, and evaluate skips disabled ones.
     */
    SHORTS,

    FEED,
}
