/*
 * Forwards each emitted value to a Settings collector with an unchecked cast; any non-Settings
 * value throws ClassCastException.
 */
package app.norvoria.ui

import app.norvoria.core.Settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsMapCollector<T>(
    private val collector: FlowCollector<Settings>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(value as Settings)
    }
}
