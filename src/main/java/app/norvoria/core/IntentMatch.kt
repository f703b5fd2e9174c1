package app.norvoria.core

import java.text.Normalizer

/**
 * ¿La pantalla actual coincide con el motivo que escribiste para entrar?
 *
 * Si al abrir una app dijiste "responder mensajes urgentes" y lo que se ve
 * en pantalla no tiene nada de mensajes, es señal de que estás derivando.
 *
 * Matching por palabras gruesas del motivo contra el texto de pantalla,
 * normalizado (sin acentos, minúsculas).
 * Sin motivo útil (vacío, solo stopwords) no juzga: ‘onTopic’ responde true.
 */
object IntentMatch {

    /** Palabras que no aportan tema: verbos pasatiempo, conectores,
     *  pronombres, nombres de apps. Comparadas ya normalizadas. */
    private val STOP = setOf(
        "para", "quiero", "querer", "voy", "ver", "mirar", "entrar", "entro",
        "algo", "unos", "unas", "este", "esta", "esto", "eso", "ese", "esa",
        "aqui", "alla", "porque", "pues", "como", "cosa", "cosas", "rato",
        "solo", "nada", "todo", "mucho", "poco", "luego", "ahora", "hacer",
        "tengo", "necesito", "revisar", "mirar", "chequear", "abrir", "app",
        "instagram", "youtube", "tiktok", "facebook", "videos", "video",
        "reels", "reel", "shorts", "con", "una", "uno", "las", "los", "del",
        "que", "por", "sus", "mis", "tus", "mas", "muy", "bien", "dia", "hoy",
        // Verbos de acción de la app, no de tu tema:
        "buscar", "busco", "encontrar", "responder", "respondo", "contestar",
        "escribir", "escribirle", "mandar", "enviar", "publicar", "subir",
        "compartir", "mensaje", "mensajes", "chat", "chats", "story",
        "stories", "historia", "historias", "post", "notificaciones",
        "hablar", "hablarle",
    )

    /** Motivos frecuentes → palabras que SÍ aparecerían en pantalla
     *  cuando se está donde toca (también en inglés). Se acumulan a las
     *  palabras gruesas del motivo. */
    private val HINTS: List<Pair<Regex, List<String>>> = listOf(
        Regex("mensaj|chat|dm\\b|respond|contest|escrib|habl") to listOf(
            "escribe un mensaje", "enviar mensaje", "mensaje\u2026", "mensaje...",
            "message\u2026", "message...", "solicitudes", "activo hace",
            "activa hace", "activo ahora", "active now", "requests"),
        Regex("publi|subir|sube|story|histori|post|compart") to listOf(
            "nueva publicacion", "new post", "pie de foto", "caption",
            "tu historia", "your story", "galeria", "gallery"),
        Regex("busc|encontr|search") to listOf(
            "resultados", "results", "busquedas recientes", "recent searches"),
        Regex("notifica|aviso|alert") to listOf(
            "notificaciones", "notifications"),
    )

    /** Minúsculas + sin acentos/diacríticos. */
    fun normalize(text: String): String {
        // NFD splits each accented letter into a base letter plus a combining mark, and removing
        // \p{Mn} drops the marks, so "Publicación" becomes "publicacion" and ñ becomes n.
        return Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
    }

    /** Palabras gruesas del motivo, recortadas a 6 letras —
     *  “mensajes/mensaje” cae por igual. Incluye las pistas por patrón. */
    fun keywords(reason: String): Set<String> {
        // Words shorter than 4 letters or in STOP are dropped, and longer ones are cut to 6, so
        // "urgentes" becomes "urgent" and still matches "urgente" on screen.
        val tokens = "[a-z0-9ñ]+".toRegex().findAll(normalize(reason))
            .map { it.value }
            .filter { it.length >= 4 && it !in STOP }
            .map { if (it.length > 6) it.take(6) else it }
        // Hints are tested against the whole reason, not the filtered tokens, so "responder
        // mensajes" still adds the message phrases even though both words are in STOP.
        val hints = HINTS
            .filter { (pattern, _) -> pattern.containsMatchIn(normalize(reason)) }
            .flatMap { it.second }
        return (tokens + hints).toSet()
    }

    /**
     * Si el texto de pantalla contiene alguna palabra del motivo. Sin
     * palabras útiles en el motivo → no juzga (siempre en tema).
     */
    fun onTopic(keywords: Set<String>, screenText: String): Boolean {
        // An empty set means the reason gave nothing to judge by, so the screen always counts as
        // on topic.
        if (keywords.isEmpty()) return true
        val haystack = normalize(screenText)
        // This is a plain substring test with no word boundaries, so one hit from any token or
        // hint phrase is enough.
        return keywords.any { haystack.contains(it) }
    }
}
