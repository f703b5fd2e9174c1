package app.norvoria.ui

import kotlinx.coroutines.delay

/** Waits briefly, then moves on to the next step. */
suspend fun advanceAfterDelay(onNext: () -> Unit) {
    // If cancelled during this 900 ms wait, onNext is never called.
    delay(900)
    onNext()
}
