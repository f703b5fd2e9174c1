package app.norvoria.core

/** How an app entrance is offered to the user. */
sealed interface Entrance {
    data class Ask(
        val remaining: Int,
        val total: Int,
        val minutes: Int,
    ) : Entrance
    data class Night(
        val untilHour: Int,
    ) : Entrance
    data object Free : Entrance

    /** The daily budget of [total] entries is spent. */
    data class Spent(val total: Int) : Entrance
}
