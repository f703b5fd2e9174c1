package app.norvoria.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The few derived numbers computed from the block history.
 */
data class Stats(
    val today: Int,
    val yesterday: Int,
    val week: List<DayBar>, // oldest → newest, last is today
    val weekTotal: Int,
    val previousWeekTotal: Int,
    val dailyAverage: Double, // over the tracked days in the week (at least one)
    val weekByApp: Map<String, Int>,
    val todayByApp: Map<String, Int>,
    val peakHour: Int?, // null when no hour has any blocks
    val allTime: Int
) {
    companion object {
        /** The analytics window, in days. */
        const val WEEK_DAYS = 7

        fun from(history: BlockHistory, today: LocalDate): Stats {
            // ago runs 6 down to 0, so index 0 is six days back and the last bar is today.
            val week = (WEEK_DAYS - 1 downTo 0).map { ago ->
                val date = today.minusDays(ago.toLong())
                DayBar(date = date, count = history.totalOn(date.toString()), isToday = ago == 0)
            }
            val todayKey = today.toString()
            val weekTotal = week.sumOf { it.count }
            // Days 7 through 13 ago, the week before the displayed one.
            val previousWeekTotal = (WEEK_DAYS until WEEK_DAYS * 2)
                .sumOf { ago -> history.totalOn(today.minusDays(ago.toLong()).toString()) }
            // Average over the days we actually have data for — otherwise a brand-new
            // install would show a misleading 1/7th of its real daily usage.
            val firstTracked = history.days.keys.minOrNull()?.let(LocalDate::parse)
            // Inclusive day span from the first tracked date, clamped to 1..7, so data that starts
            // two days ago gives 3. Taking minOrNull of the string keys works because ISO dates
            // sort lexically.
            val trackedDays = firstTracked
                ?.let { ChronoUnit.DAYS.between(it, today).plus(1).coerceIn(1, WEEK_DAYS.toLong()).toInt() }
                ?: 1
            val weekByApp = week
                .flatMap { bar -> (history.days[bar.date.toString()] ?: emptyMap()).entries }
                .groupingBy { it.key }
                .fold(0) { acc, entry -> acc + entry.value }
            return Stats(
                today = week.last().count,
                yesterday = week[week.size - 2].count,
                week = week,
                weekTotal = weekTotal,
                previousWeekTotal = previousWeekTotal,
                dailyAverage = weekTotal.toDouble() / trackedDays,
                weekByApp = weekByApp,
                todayByApp = history.days[todayKey] ?: emptyMap(),
                peakHour = history.hours.max().takeIf { it > 0 }?.let { history.hours.indexOf(it) },
                allTime = history.allTime
            )
        }
    }
}
