package app.norvoria.core

/**
 * Los últimos días de actividad, cuántos intentos se frenaron en cada hora
 * ("horario") y el total de toda la vida.
 *
 * Se guarda como cadenas simples:
 *   days = "2026-07-29:ig=2,yt=1;2026-07-30:ig=4"
 *   hours = "0,0,0,0,0,0,0,0,3,6,2,...,14,0,0" (24 números, desde la medianoche)
 *
 * Pura: sin Android en la lógica, lista para probar.
 */
data class BlockHistory(
    val days: Map<String, Map<String, Int>> = emptyMap(),
    val hours: List<Int> = EMPTY_HOURS,
    val allTime: Int = 0
) {
    init {
        require(hours.size == 24) { "hours necesita 24 posiciones" }
    }

    fun totalOn(date: String): Int = days[date]?.values?.sum() ?: 0

    fun countOn(date: String, appKey: String): Int = days[date]?.get(appKey) ?: 0

    /**
     * Registra un intento frenado. Los días se recortan a los [MAX_DAYS] más recientes.
     */
    fun recorded(date: String, appKey: String, hour: Int): BlockHistory {
        val day = days[date] ?: emptyMap()
        val updatedDays = days + (date to (day + (appKey to ((day[appKey] ?: 0) + 1))))
        // ISO dates sort as text in date order, so takeLast keeps the newest 90; a 91st day drops
        // the oldest.
        val trimmed = updatedDays.keys.sorted().takeLast(MAX_DAYS).associateWith { updatedDays.getValue(it) }
        // An hour outside 0..23 still counts toward the day and allTime but leaves the hourly
        // tally unchanged.
        val updatedHours = if (hour in 0..23) hours.toMutableList().also { it[hour] = it[hour] + 1 } else hours
        return BlockHistory(trimmed, updatedHours, allTime + 1)
    }

    fun encodeDays(): String =
        days.keys.sorted().joinToString(";") { date ->
            "$date:" + days.getValue(date).entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
        }

    fun encodeHours(): String = hours.joinToString(",")

    companion object {
        /** Cuántos días recordamos como máximo. */
        const val MAX_DAYS = 90

        val EMPTY_HOURS: List<Int> = List(24) { 0 }

        private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")
        private val APP_KEY = Regex("""[A-Za-z0-9_.-]+""")

        /**
         * Reconstruye el historial desde lo guardado. Lo que trae mal formado se ignora en
         * vez de tumbar la app.
         */
        fun decode(days: String?, hours: String?, allTime: Int): BlockHistory {
            // Null or empty input splits into one empty part, which fails DATE and is dropped.
            val decodedDays = (days ?: "").split(';').mapNotNull { dayPart ->
                val date = dayPart.substringBefore(':', "")
                val counts = dayPart.substringAfter(':').split(',').mapNotNull { pair ->
                    val key = pair.substringBefore('=', "")
                    val count = pair.substringAfter('=', "").toIntOrNull()
                    (key to count).takeIf { APP_KEY.matches(key) && count != null && count > 0 }?.let { it as Pair<String, Int> }
                }.toMap()
                (date to counts).takeIf { DATE.matches(date) && counts.isNotEmpty() }
            }.toMap()

            // A wrong count or any non-number resets all 24 slots to zero; negative values become
            // 0.
            val decodedHours = (hours ?: "").split(',')
                .map { it.toIntOrNull()?.coerceAtLeast(0) }
                .let { if (it.size == 24 && it.none { n -> n == null }) it.filterNotNull() else EMPTY_HOURS }

            val kept = decodedDays.keys.sorted().takeLast(MAX_DAYS).associateWith { decodedDays.getValue(it) }
            val sum = kept.values.sumOf { it.values.sum() }
            // allTime is never less than the kept days' total; for example, stored 5 with days
            // summing to 7 gives 7.
            return BlockHistory(kept, decodedHours, allTime.coerceAtLeast(sum))
        }
    }
}
