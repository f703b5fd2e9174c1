package app.norvoria.gate

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** Counts the breath pacer down once per second, ten times. */
internal suspend fun breathCountdown(left: MutableIntState) {
    // Starting from 10, the counter reaches 0 after about ten seconds.
    repeat(10) {
        delay(1_000)
        left.intValue -= 1
    }
}
