package app.norvoria.core

/**
 * Watches a single session for two competing interventions:
 *
 * - **Nudge**: the user has been off-topic for [nudgeAfterMs]. Fires at
 *   most once per session.
 * - **Kick**: after the nudge, off-topic time keeps adding up (at most
 *   10 s per update) until it reaches [kickAfterMs].
 *
 * On-topic updates restart the off-topic clock but do not cancel an
 * earlier nudge or clear the time counted since it. Once kicked, the
 * tracker stays silent.
 */
class DriftTracker(
    private val nudgeAfterMs: Long = 40_000L,
    private val kickAfterMs: Long = 60_000L,
) {
    /**
     * @param onTopic true if this check counts as on-topic.
     * @param nowMs current time in milliseconds.
     */
    fun update(onTopic: Boolean, nowMs: Long): Drift {
        val accrue = offSince != null
        val last = lastAt
        lastAt = nowMs

        if (kicked) return Drift.None

        if (onTopic) {
            offSince = null
            return Drift.None
        }

        val since = offSince ?: nowMs.also { offSince = it }
        if (!nudged) {
            if (nowMs - since >= nudgeAfterMs) {
                nudged = true
                return Drift.Nudge
            }
            return Drift.None
        }

        if (accrue && last != null) {
            offAfterNudge += (nowMs - last).coerceIn(0L, 10_000L)
        }
        if (offAfterNudge >= kickAfterMs) {
            kicked = true
            return Drift.Kick
        }
        return Drift.None
    }

    val wasNudged: Boolean get() = nudged

    private var offSince: Long? = null
    private var lastAt: Long? = null
    private var nudged = false
    private var offAfterNudge = 0L
    private var kicked = false
}
