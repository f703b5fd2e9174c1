/*
 * Exposes settings as a cold flow, converting each preference snapshot in arrival order with no
 * caching between collectors.
 */
package app.norvoria.data

import androidx.datastore.preferences.core.Preferences
import app.norvoria.core.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream [Preferences] snapshot to [Settings] via [SettingsStore.toSettings].
 */
class SettingsFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Settings> {
    override suspend fun collect(collector: FlowCollector<Settings>) {
        // The with(store) block supplies the store as receiver so toSettings, defined on
        // SettingsStore, can be called on each snapshot.
        flow.collect { prefs -> collector.emit(with(store) { prefs.toSettings() }) }
    }
}
