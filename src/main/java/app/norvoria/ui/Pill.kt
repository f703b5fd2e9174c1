package app.norvoria.ui

/** A floating pill's position, size, tilt angle, and tone index. */
internal data class Pill(val x: Float, val y: Float, val size: Float, val angle: Float, val tone: Int)
