package app.norvoria.ui

import androidx.compose.runtime.MutableState

/**
 * Saves the future-self text together with its voice timestamp, then closes the activity. The
 * store is written before [FutureSelfActivity.finish].
 */
internal suspend fun saveFutureSelf(
    activity: FutureSelfActivity,
    text: MutableState<String>,
    voiceAt: Long,
) {
    // The write finishes before finish() runs, so closing the screen can't cut the save short.
    activity.store.setFutureSelf(text.value, voiceAt)
    activity.finish()
}
