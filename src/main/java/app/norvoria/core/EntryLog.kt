package app.norvoria.core

import java.time.LocalDate

/**
 * Pure serialization and hygiene for the entry journal: line-based
 * encoding, a seven-day retention window and a capped reason length.
 */
object EntryLog {
    /** Days of journal to retain (today plus the 6 preceding days). */
    const val MAX_DAYS = 7

    /** Hard cap per reason. */
    const val MAX_REASON = 120

    /** One line per entry: date<TAB>minuteOfDay<TAB>appKey<TAB>reason<TAB>kept. */
    fun encode(entries: List<Entry>): String = entries.joinToString("\n") {
        val kept = when (it.kept) {
            true -> "1"
            false -> "0"
            null -> ""
        }
        listOf(it.date, it.minuteOfDay.toString(), it.appKey, clean(it.reason), kept).joinToString("\t")
    }

    fun decode(raw: String?): List<Entry> = (raw ?: "").split('\n').mapNotNull { line ->
        val fields = line.split('\t')
        if (fields.size != 4 && fields.size != 5) return@mapNotNull null
        val minute = fields[1].toIntOrNull() ?: return@mapNotNull null
        if (minute !in 0..1439) return@mapNotNull null  // corrupt line: drop
        val kept = when (fields.getOrNull(4)) {
            "1" -> true
            "0" -> false
            else -> null
        }
        Entry(fields[0], minute, fields[2], fields[3], kept)
    }

    /** Stamps the user's answer onto the entry matching by identity. */
    fun answered(entries: List<Entry>, entry: Entry, kept: Boolean): List<Entry> =
        entries.map { if (it.sameAs(entry)) it.copy(kept = kept) else it }

    /** Appends (with clamped reason) and purges entries older than the seven-day window. */
    fun appended(entries: List<Entry>, entry: Entry, today: LocalDate): List<Entry> {
        val cutoff = today.minusDays(MAX_DAYS - 1L).toString()
        val next = entries + entry.copy(reason = clean(entry.reason))
        // ISO dates sort lexicographically, so in-window means `>= cutoff`.
        return next.filter { it.date >= cutoff }
    }

    /** Replaces pattern matches with spaces, trims, and caps the length at [MAX_REASON]. */
    fun clean(reason: String): String =
        reason.replace(Regex("[\\t\\r\\n]"), " ").trim().take(MAX_REASON)
}
