package app.norvoria.lite

/**
 * Los toggles del panel, tal como los espera el filter-engine.
 */
data class LiteToggles(
    val followingOnly: Boolean = true,
    val hideReels: Boolean = true,
    val hideAds: Boolean = true,
    val hideSuggested: Boolean = true,
    val searchOnlyExplore: Boolean = true,
    /**
     * "Ocultar reels encajados en el feed". **Opt-in, por eso arranca en `false`**:
     * a diferencia de los demás, este oculta cosas que quizás SÍ querés ver.
     */
    val hideFeedReels: Boolean = false
) {
    /** JSON literal para inyectar como segundo argumento del engine. */
    fun toJson(): String = entries().joinToString(prefix = "{", postfix = "}") { (k, v) -> "\"$k\":$v" }

    /** Pares clave→valor en orden estable. */
    fun entries(): List<Pair<String, Boolean>> = listOf(
        KEY_FOLLOWING to followingOnly,
        KEY_REELS to hideReels,
        KEY_ADS to hideAds,
        KEY_SUGGESTED to hideSuggested,
        KEY_EXPLORE to searchOnlyExplore,
        KEY_FEED_REELS to hideFeedReels
    )

    override fun toString(): String =
        "LiteToggles(followingOnly=$followingOnly, hideReels=$hideReels, hideAds=$hideAds, hideSuggested=$hideSuggested, searchOnlyExplore=$searchOnlyExplore, hideFeedReels=$hideFeedReels)"

    companion object {
        // Nombres de las claves de preferencia.
        const val KEY_FOLLOWING = "followingOnly"
        const val KEY_REELS = "hideReels"
        const val KEY_ADS = "hideAds"
        const val KEY_SUGGESTED = "hideSuggested"
        const val KEY_EXPLORE = "searchOnlyExplore"
        const val KEY_FEED_REELS = "hideFeedReels"

        /**
         * Arma los toggles leyendo cada clave desde [read], pasándole el default
         * de la clase: un cambio de default nace UNA vez, en la clase.
         */
        fun from(read: (String, Boolean) -> Boolean): LiteToggles {
            val defaults = LiteToggles()
            return LiteToggles(
                read(KEY_FOLLOWING, defaults.followingOnly),
                read(KEY_REELS, defaults.hideReels),
                read(KEY_ADS, defaults.hideAds),
                read(KEY_SUGGESTED, defaults.hideSuggested),
                read(KEY_EXPLORE, defaults.searchOnlyExplore),
                read(KEY_FEED_REELS, defaults.hideFeedReels)
            )
        }
    }
}
