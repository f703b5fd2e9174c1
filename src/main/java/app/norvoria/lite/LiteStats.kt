package app.norvoria.lite

/**
 * Categorías de los contadores del panel y el reparto de las razones que
 * informa el engine entre ellas.
 */
object LiteStats {

    // Claves de categoría.
    const val ADS = "ads"
    const val SUGGESTED = "suggested"
    const val UNFOLLOWED = "unfollowed"
    const val REELS = "reels"

    /** Orden de las categorías en el panel. */
    val CATEGORIES = listOf(ADS, SUGGESTED, UNFOLLOWED, REELS)

    /**
     * Reparte una razón cruda del engine a su categoría del panel, o `null` si no
     * cuenta:
     *  - los sugeridos (bloque sugerido, sugerido y "tras estás al día") son el
     *    grupo "sugeridos";
     *  - los posts de gente que NO seguís van a "no seguidos";
     *  - los reels van a "reels";
     *  - la publicidad va a su propia categoría.
     */
    fun categoryOf(reason: String?): String? = when (reason) {
        "publicidad" -> ADS
        "bloque-sugerido", "sugerido", "tras-estas-al-dia" -> SUGGESTED
        "no-seguido" -> UNFOLLOWED
        "reel" -> REELS
        else -> null
    }
}
