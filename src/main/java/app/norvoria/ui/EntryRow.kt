package app.norvoria.ui

import app.norvoria.core.Entry

/** One entry ready for display, with its app's label and whether it is running. */
data class EntryRow(
    val entry: Entry,
    val appLabel: String,
    val running: Boolean,
) {
    /**
     * Read from entry on each access, so they always match it.
     */
    val time: String get() = entry.timeLabel
    val reason: String get() = entry.reason
    val kept: Boolean? get() = entry.kept
}
