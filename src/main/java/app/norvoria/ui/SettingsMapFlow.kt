/*
 * Collects the untyped upstream through SettingsMapCollector on each collect call, casting every
 * value before handing it to the downstream collector.
 */
package app.norvoria.ui

import app.norvoria.core.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Re-emits every upstream value as Settings.
class SettingsMapFlow(private val upstream: Flow<*>) : Flow<Settings> {
    override suspend fun collect(collector: FlowCollector<Settings>) {
        upstream.collect(SettingsMapCollector<Any?>(collector))
    }
}
