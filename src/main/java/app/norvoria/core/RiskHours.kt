package app.norvoria.core

/**
 * Hora-factor: la hora a la que sueles caer, leída de los recuentos por
 * hora más las entradas registradas.
 *
 * Sin un pico claro no acusa a nadie. Las entradas pesan doble.
 */
object RiskHours {

    /** Masa mínima para decir algo. */
    const val MIN_EVENTS = 10

    fun counts(hours: List<Int>, entries: List<Entry>): IntArray {
        // The list is indexed by hour, so missing hours count as 0 and items past 23 are ignored.
        val bins = IntArray(24) { if (it < hours.size) hours[it] else 0 }
        entries.forEach { bins[(it.minuteOfDay / 60).coerceIn(0, 23)] += 2 }
        return bins
    }

    /**
     * La hora-factor, o null si los datos no sostienen un pico claro.
     */
    fun find(hours: List<Int>, entries: List<Entry>): RiskHour? {
        val bins = counts(hours, entries)
        val total = bins.sum()
        if (total < MIN_EVENTS) return null
        val expected = total / 24f
        // On a tie, maxBy keeps the earliest hour.
        val peak = (0..23).maxBy { bins[it] }
        // Pico persistente: suelo de 4 y el doble de la media.
        if (bins[peak] < 4 || bins[peak] < expected * 2) return null
        return RiskHour(peak, bins[peak] / total.toFloat())
    }

    /** Cierto durante la hora-factor o en los 10 minutos previos a ella. */
    fun isNear(risk: RiskHour?, hour: Int, minute: Int): Boolean {
        if (risk == null) return false
        if (hour == risk.hour) return true
        // Wraps past midnight: with a risk hour of 0, 23:50 already counts.
        return (hour + 1) % 24 == risk.hour && minute >= 50
    }
}
