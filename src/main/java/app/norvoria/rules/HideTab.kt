package app.norvoria.rules

/** Una pestaña de la barra inferior que el usuario puede ocultar. */
data class HideTab(
    /** Nombre legible para el interruptor, p. ej. "Creador" o "Bandeja". */
    val name: String,
    /** Cómo se reconoce su botón en el árbol de la pantalla. */
    val matcher: NodeMatcher,
)
