package app.norvoria.core

import java.util.Locale

/**
 * Steps as a modest incentive: every `stepsPerEntry` steps adds one
 * bonus entry, capped at [MAX_BONUS].
 */
object EarnedEntries {
    const val MAX_BONUS = 2

    /** Integer bonus entries earned for this step count under quota size [stepsPerEntry]. */
    fun bonus(steps: Int, stepsPerEntry: Int): Int = (steps / stepsPerEntry).coerceIn(0, MAX_BONUS)

    /** Formats [steps] for display, with commas replaced by dots. */
    fun format(steps: Int): String =
        String.format(Locale.US, "%,d", steps).replace(',', '.')

    /** Steps remaining until the next bonus entry; null once capped. */
    fun stepsToNext(steps: Int, stepsPerEntry: Int): Int? =
        if (bonus(steps, stepsPerEntry) >= MAX_BONUS) null
        else stepsPerEntry - steps % stepsPerEntry
}
