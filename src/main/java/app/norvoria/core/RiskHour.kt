package app.norvoria.core

/** Tu hora de mayor uso y la fracción del total que le corresponde. */
data class RiskHour(val hour: Int, val share: Float) {
    /** "22:00" */
    val label get() = "%02d:00".format(hour)
}
