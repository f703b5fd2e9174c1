package app.norvoria.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Catch body for the [SettingsStore] preference flow: swallow an [IOException] (emit empty
 * [Preferences] so downstream reads fall back to defaults instead of crashing) and rethrow anything
 * else.
 */
internal class SettingsReadFallback {
    /** Emits empty [Preferences] for an [IOException]; rethrows any other [e]. */
    suspend operator fun invoke(
        collector: FlowCollector<Preferences>,
        e: Throwable,
    ) {
        // Emitting empty Preferences keeps readers on defaults after a read failure; anything
        // else, including cancellation, still propagates.
        if (e is IOException) collector.emit(emptyPreferences()) else throw e
    }
}
