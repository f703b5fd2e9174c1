package app.norvoria.core

/**
 * User-selected appearance mode.
 *   - LIGHT / DARK — forced.
 */
enum class ThemeMode { AUTO, SYSTEM, LIGHT, DARK }
