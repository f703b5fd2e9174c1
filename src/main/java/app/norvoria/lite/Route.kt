package app.norvoria.lite

/** Decisión de ruteo para una URL. Ver [LiteRouter.decide]. */
sealed interface Route {
    /** Se deja cargar donde está. */
    data object Allow : Route

    /** No se carga acá: se reescribe a [url]. */
    data class Redirect(val url: String) : Route

    /** Enlace a un sitio AJENO: no se navega acá, pero TAMPOCO se descarta en
     *  silencio. */
    data object External : Route

    /** No se carga y se descarta (URLs inválidas, esquemas raros o sin host). */
    data object Block : Route
}
