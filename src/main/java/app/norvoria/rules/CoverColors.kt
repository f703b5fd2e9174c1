/*
 * Pairs an app's light and dark colors, each stored as an Int.
 */
package app.norvoria.rules

/**
 * AppRules defaults these to 0xFFFFFFFF (light) and 0xFF000000 (dark).
 */
data class CoverColors(val light: Int, val dark: Int)
