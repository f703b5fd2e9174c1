package app.norvoria.rules

/** Lo que [RuleEngine] pregunta a la pantalla. */
interface ScreenProbe {

    /** ¿Hay un nodo visible con ese viewId completo que cumpla el resto de [matcher]? */
    fun hasVisibleViewId(fullViewId: String, matcher: NodeMatcher): Boolean

    /** ¿Hay un nodo visible cuya descripción cumpla alguno de [matchers]? */
    fun hasVisibleDescription(matchers: List<NodeMatcher>): Boolean
}
