package app.norvoria.lite

import java.net.URI
import java.net.URISyntaxException

/**
 * Decide qué hacer con cada URL que la app intenta abrir: dejarla cargar,
 * redirigirla, abrirla afuera o bloquearla, según los toggles del modo lite.
 */
object LiteRouter {

    const val ORIGIN = "https://www.instagram.com"

    /** Dominios fuera de instagram.com que igual se cargan dentro de la app. */
    private val IN_APP_DOMAINS = listOf(
        "cdninstagram.com", "fbcdn.net", "facebook.com", "meta.com"
    )

    /** Caminos de /explore que sí dejamos pasar cuando "solo búsqueda" está activo. */
    private val EXPLORE_ALLOWED = setOf("search", "tags", "locations")

    private val REEL_ID = Regex("[A-Za-z0-9_-]+")

    /** Query de la home en modo "siguiendo". */
    private const val FOLLOWING_QUERY = "variant=following"

    /** Página de inicio según los toggles. */
    fun home(toggles: LiteToggles): String =
        if (toggles.followingOnly) "$ORIGIN/?$FOLLOWING_QUERY" else "$ORIGIN/"

    fun decide(url: String, toggles: LiteToggles): Route {
        val uri = try {
            URI(url.trim())
        } catch (e: URISyntaxException) {
            return Route.Block
        }
        val scheme = uri.scheme?.lowercase()
        if (scheme == "about") return Route.Allow
        if (scheme != "https" && scheme != "http") return Route.Block

        val host = uri.host?.lowercase() ?: return Route.Block
        if (!isOn(host, "instagram.com")) {
            // Fuera de instagram.com: se carga acá solo si es un dominio propio de la
            // app; el resto se abre afuera.
            return if (IN_APP_DOMAINS.any { isOn(host, it) }) Route.Allow else Route.External
        }
        if (host == "l.instagram.com") return Route.Allow

        val segments = (uri.path ?: "").split('/').filter { it.isNotEmpty() }
        val first = segments.firstOrNull() ?: return homeRoute(uri, toggles)
        return when (first) {
            "reels" -> reelsRoute(segments, toggles)
            "explore" -> exploreRoute(segments, toggles)
            else -> Route.Allow
        }
    }

    /** Atajo: la URL a la que hay que redirigir, o `""` si se deja pasar / bloquea. */
    fun redirectFor(url: String, toggles: LiteToggles): String =
        (decide(url, toggles) as? Route.Redirect)?.url ?: ""

    private fun homeRoute(uri: URI, toggles: LiteToggles): Route {
        if (!toggles.followingOnly) return Route.Allow
        // Ya la pidió el toggle "siguiendo": la dejamos pasar (no redirigir, o
        // entraríamos en loop). Compara la query exacta, no un "contains" suelto
        // que se confunda con `xxxfollowingyyy`.
        val params = (uri.query ?: "").split('&')
        return if (FOLLOWING_QUERY in params) Route.Allow else Route.Redirect(home(toggles))
    }

    private fun reelsRoute(segments: List<String>, toggles: LiteToggles): Route {
        if (!toggles.hideReels) return Route.Allow
        val id = segments.getOrNull(1)
        // /reels/ID abre ese reel suelto en /reel/ID/; el resto de /reels vuelve a la home.
        return if (segments.size == 2 && id != null && id != "audio" && REEL_ID.matches(id)) {
            Route.Redirect("$ORIGIN/reel/$id/")
        } else {
            Route.Redirect(home(toggles))
        }
    }

    private fun exploreRoute(segments: List<String>, toggles: LiteToggles): Route {
        if (!toggles.searchOnlyExplore) return Route.Allow
        // Solo las secciones de búsqueda; el resto de /explore va a la búsqueda.
        return if (segments.getOrNull(1) in EXPLORE_ALLOWED) Route.Allow
        else Route.Redirect("$ORIGIN/explore/search/")
    }

    /** ¿`host` es `domain` o un subdominio suyo? Así `x.com` no pasa por `notx.com`. */
    private fun isOn(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")
}
