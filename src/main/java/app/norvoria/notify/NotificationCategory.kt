package app.norvoria.notify

/**
 * Una categoría de notificación que Norvoria sabe eliminar.
 *
 * Coincide por dos vías: con [textContains], cuando alguna de sus frases aparece en el texto ya
 * normalizado de la notificación, o con [channelIds], cuando la notificación llega por uno de esos
 * canales.
 */
data class NotificationCategory(
    val id: String,
    val label: String,
    /** Una versión corta de [label]. */
    val shortLabel: String,
    val description: String,
    /** Frases que delatan esta categoría; se normalizan al crear la categoría. */
    val textContains: List<String>,
    /** Canales concretos que identifican esta categoría. */
    val channelIds: List<String> = emptyList(),
) {
    init {
        require(id.isNotBlank()) { "La categoría necesita un id" }
        require(textContains.isNotEmpty() || channelIds.isNotEmpty()) {
            "La categoría '$id' no tiene frases ni canales"
        }
    }

    /**
     * Phrases that normalize to empty are dropped, because an empty string is contained in every
     * text and would match everything.
     */
    private val phrases = textContains.map(TextNormalizer::normalize).filter { it.isNotEmpty() }
    private val channels = channelIds.toSet()

    /**
     * ¿Es una notificación de este tipo?, a partir del canal y de los textos ya normalizados.
     *
     * Basta con que alguna frase aparezca en cualquier parte de alguno de los textos.
     */
    fun matches(channelId: String?, normalizedTexts: List<String>): Boolean {
        // A channel match needs no text; with a null channel only the phrases can match.
        if (channelId != null && channelId in channels) return true
        // The texts must be normalized the same way as the phrases, or matching misses.
        return normalizedTexts.any { text -> phrases.any { text.contains(it) } }
    }
}
