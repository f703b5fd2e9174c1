package app.norvoria.rules

/**
 * A rule that triggers a BlockAction. Invalid combinations throw IllegalArgumentException when the
 * rule is built.
 */
data class DetectionRule(
    /** Nombre legible de la regla. */
    val name: String,
    /** Cuando la regla se cumple, qué hace. */
    val action: BlockAction,
    /** true = la regla abarca la app entera; no mira vistas. */
    val wholeApp: Boolean = false,
    /** Cualquiera de estos nodos visible → la regla se cumple. */
    val anyOf: List<NodeMatcher> = emptyList(),
    /** Todos estos nodos a la vez → la regla se cumple. */
    val allOf: List<NodeMatcher> = emptyList(),
    /** Grupo del panel: vídeos cortos (bloqueo, por defecto) o feed (esquive). */
    val group: RuleGroup = RuleGroup.SHORTS,
    /** Cuando [action] = [BlockAction.CLICK], qué nodo tocar. */
    val click: NodeMatcher? = null,
    /** Aclaración para el subtexto del interruptor de feed. */
    val hint: String? = null,
) {
    init {
        require(name.isNotBlank()) { "La regla necesita un nombre" }
        // At least one condition is required. A wholeApp rule may leave both lists empty.
        require(wholeApp || anyOf.isNotEmpty() || allOf.isNotEmpty()) {
            "La regla '$name' no tiene condiciones (usa anyOf, allOf o wholeApp)"
        }
        // CLICK y 'click' van siempre juntos.
        require((action == BlockAction.CLICK) == (click != null)) {
            "La regla '$name': CLICK necesita 'click', y 'click' solo vale con CLICK"
        }
        // A click target without a viewId is rejected, even when the action is CLICK.
        require(click == null || click.viewId != null) { "La regla '$name': 'click' necesita un viewId" }
    }
}
