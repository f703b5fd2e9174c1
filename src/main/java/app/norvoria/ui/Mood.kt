/*
 * Five states that drawMark uses to choose bar height, rotation and decorations.
 */
package app.norvoria.ui

enum class Mood { Awake, Wait, Sleep, Spent, Done }
