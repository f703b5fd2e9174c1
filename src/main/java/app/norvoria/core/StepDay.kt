package app.norvoria.core

/**
 * Today's step count, derived from the monotonic cumulative sensor
 * reading (which resets on reboot). [base] is the one reading baked
 * into the day count: [steps] = last reading − [base]. A null record
 * means no sensor event yet today.
 */
data class StepDay(val date: String, val base: Long, val steps: Int) {
    fun encode(): String = "$date|$base|$steps"

    companion object {
        /** Strict parse: three `|`-separated fields, numeric, non-negative. */
        fun decode(raw: String?): StepDay? {
            val parts = raw?.split('|') ?: return null
            if (parts.size != 3) return null
            // base can go negative after a reboot rebase, so only steps is checked for sign.
            val base = parts[1].toLongOrNull() ?: return null
            val steps = parts[2].toIntOrNull()?.takeIf { it >= 0 } ?: return null
            return StepDay(parts[0], base, steps)
        }

        /**
         * Folds one sensor reading into the day's count. A day change (or
         * no record) bakes [counter] as the base — so steps are counted
         * from the moment tracking starts, not from the phone's boot. A
         * reading below the base means the sensor rebooted mid-day:
         * [counter] becomes the new baseline and what was counted so far
         * is kept.
         */
        fun updated(previous: StepDay?, counter: Long, today: String): StepDay =
            if (previous == null || previous.date != today) {
                StepDay(date = today, base = counter, steps = 0)
            } else if (counter < previous.base + previous.steps) {
                // The sensor restarted, and rebasing at counter − steps keeps the count. For
                // example, base 1000, steps 500 and a reading of 20 give base −480, so a later
                // reading of 120 yields 600.
                StepDay(date = today, base = counter - previous.steps, steps = previous.steps)
            } else {
                // Clamped so a very large gap can't overflow Int.
                previous.copy(steps = (counter - previous.base).coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
            }
    }
}
