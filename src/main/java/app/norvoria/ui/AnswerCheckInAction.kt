package app.norvoria.ui

import app.norvoria.core.Entry
import app.norvoria.data.SettingsStore

/** Record the user's check-in answer for [entry]. */
class AnswerCheckInAction(
    private val store: SettingsStore,
    private val entry: Entry,
    private val kept: Boolean,
) {
    /**
     * The entry and answer are fixed when built, so repeat calls resend them.
     */
    suspend operator fun invoke() {
        store.answerCheckIn(entry, kept)
    }
}
