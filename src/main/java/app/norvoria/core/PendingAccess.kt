package app.norvoria.core


/**
 * Una configuración pendiente que se aplica a partir de [fromDate].
 */
data class PendingAccess(
    val config: AccessConfig,
    val fromDate: String, // YYYY-MM-DD
) {
    /** Codifica como texto. */
    fun encode(): String = "from=$fromDate|${config.encode()}"

    companion object {
        private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

        fun decode(raw: String?): PendingAccess? {
            if (raw.isNullOrBlank()) return null
            // The date is the text before the first '|', with the "from=" prefix removed.
            val date = raw.substringBefore('|').removePrefix("from=")
            // Only the digit shape is checked, not that it is a real calendar date.
            if (!DATE.matches(date)) return null
            // With no '|' the config text is empty, and a null config rejects the whole value.
            val config = AccessConfig.decode(raw.substringAfter('|', "")) ?: return null
            return PendingAccess(config, date)
        }
    }
}
