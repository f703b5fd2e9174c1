package app.norvoria.rules

/** Las reglas de detección de una aplicación concreta. */
data class AppRules(
    /** Identificador interno de la app. */
    val key: String,
    /** Nombre legible de la aplicación para los selectores de la interfaz, p. ej. "TikTok". */
    val label: String,
    /** Paquete principal de la aplicación. */
    val packageName: String,
    /** Las reglas de detección. */
    val rules: List<DetectionRule>,
    /** Paquetes "hermanos" gestionados por estas mismas reglas. */
    val alsoPackages: List<String> = emptyList(),
    /** Pestañas de la barra inferior que se pueden ocultar con un interruptor. */
    val hide: List<HideTab> = emptyList(),
    /** Colores claro y oscuro de la aplicación. */
    val cover: CoverColors = CoverColors(0xFFFFFFFF.toInt(), 0xFF000000.toInt()),
) {
    /** Clave del interruptor de ocultar pestañas. */
    val hideKey: String get() = key + ".hide"

    /** Etiqueta del interruptor de "ocultar pestañas"; null si la app no tiene pestañas. */
    val hideTitle: String?
        get() = (if (hide.isEmpty()) null else hide)?.let { tabs ->
            if (tabs.size == 1) "Ocultar la pestaña ${tabs[0].name}"
            else "Ocultar ${tabs.joinToString(" y ") { it.name }}"
        }

    /** Todos los paquetes de la app (el principal y sus hermanos). */
    val packages: List<String> get() = listOf(packageName) + alsoPackages

    /** ¿Pertenece este paquete a la app? */
    fun owns(pkg: String?): Boolean = pkg != null && pkg in packages

    /** Reglas del grupo de vídeos cortos (bloqueo). */
    private val shortsRules: List<DetectionRule> get() = rules.filter { it.group == RuleGroup.SHORTS }

    /** Etiqueta del interruptor sobre el bloqueo de vídeos cortos. */
    val blockTitle: String
        get() = if (shortsRules.any { it.wholeApp }) {
            "Bloquear la app entera"
        } else {
            "Bloquear ${shortsRules.joinToString(" y ") { it.name }}"
        }

    /** Subtexto del interruptor de bloqueo: si alguna regla de vídeos cortos usa
     *  [BlockAction.HOME] se manda a la pantalla de inicio; si no, a la pantalla anterior. */
    val blockSubtitle: String
        get() = if (shortsRules.any { it.action == BlockAction.HOME }) {
            "Al abrirla te manda a la pantalla de inicio"
        } else {
            "Al entrar te devuelve a la pantalla anterior"
        }

    /** Reglas del grupo de feed (esquive). */
    val feedRules: List<DetectionRule> get() = rules.filter { it.group == RuleGroup.FEED }

    /** Clave del interruptor de esquivar el feed. */
    val feedKey: String get() = feedKey(key)

    /** Etiqueta del interruptor de esquivar el feed; null si no hay reglas de feed. */
    val feedTitle: String?
        get() = feedRules.takeIf { it.isNotEmpty() }
            ?.let { "Quitar ${it.joinToString(" y ") { r -> r.name }}" }

    /** Primera aclaración ([DetectionRule.hint]) de las reglas de feed; null si ninguna la tiene. */
    val feedSubtitle: String?
        get() = feedRules.firstNotNullOfOrNull { it.hint }

    /** Resumen de una línea del catálogo: qué bloquea y qué hace. */
    val summary: String
        get() = rules.joinToString(" · ") { rule ->
            val target = if (rule.wholeApp) "Toda la app" else rule.name
            // Exhaustive when with no else branch, so adding a BlockAction value won't compile
            // until it gets a label here. Example: a wholeApp HOME rule plus a "Reels" BACK rule
            // give "Toda la app → inicio · Reels → atrás".
            val verb = when (rule.action) {
                BlockAction.HOME -> "inicio"
                BlockAction.BACK -> "atrás"
                // CLICK rules always carry a click target, which DetectionRule enforces at
                // construction.
                BlockAction.CLICK -> "otra pestaña"
            }
            "$target → $verb"
        }

    /**
     * Static so a feed key can be built from a key string alone. The instance feedKey delegates
     * here, so key "tiktok" gives "tiktok.feed" either way.
     */
    companion object {
        /** Clave del interruptor de esquive del feed de una app. */
        fun feedKey(key: String): String = "$key.feed"
    }
}
