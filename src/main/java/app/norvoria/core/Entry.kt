package app.norvoria.core

/**
 * One recorded entrance.
 * @property kept null while not yet answered.
 */
data class Entry(
    val date: String,
    val minuteOfDay: Int,
    val appKey: String,
    val reason: String,
    val kept: Boolean? = null,
) {
    val timeLabel: String
        get() = "%02d:%02d".format(minuteOfDay / 60, minuteOfDay % 60)

    /** Identity of the entrance itself, independent of the later answer. */
    fun sameAs(other: Entry): Boolean =
        date == other.date && minuteOfDay == other.minuteOfDay && appKey == other.appKey
}
