package app.norvoria.ui

/** A settings screen and the toggle on it to demonstrate. */
data class SettingsDemo(val screen: String, val toggle: String)
