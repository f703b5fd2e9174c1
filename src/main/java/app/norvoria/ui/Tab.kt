package app.norvoria.ui

/** Main navigation tabs with their display titles. */
enum class Tab(val title: String) { TODAY("Hoy"), APPS("Apps"), SETTINGS("Ajustes") }
