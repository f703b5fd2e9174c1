package app.norvoria.core

/**
 * Los ejercicios del coach, cada uno se puede activar o desactivar.
 *
 * Cadena simple, mismo formato que el resto:
 *   "breathe=0;intent=1;risk=1;steps=0;per=3000"
 *
 * Pura: sin Android en la lógica, lista para probar.
 */
data class Coach(
    /** Ejercicio de respiración. */
    val breathe: Boolean = false,
    /** Preguntar por la intención. */
    val watchIntent: Boolean = true,
    /** Aviso de riesgo. */
    val riskNudge: Boolean = true,
    /** Ganar intentos de entrada con los pasos. */
    val earnBySteps: Boolean = false,
    /** Cuántos pasos valen un intento de entrada. */
    val stepsPerEntry: Int = 3000
) {
    companion object {
        /** Valores permitidos para [stepsPerEntry]. */
        val STEP_OPTIONS = listOf(2000, 3000, 5000)

        private fun flag(on: Boolean): String = if (on) "1" else "0"

        fun decode(raw: String?): Coach {
            val defaults = Coach()
            if (raw.isNullOrBlank()) return defaults
            // A part without '=' maps to an empty value, and a repeated key keeps its last value.
            val parts = raw.split(';').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            fun flagValue(key: String, fallback: Boolean): Boolean =
                parts[key]?.let { it == "1" } ?: fallback
            val per = parts["per"]?.toIntOrNull()
                ?.takeIf { it in STEP_OPTIONS } ?: defaults.stepsPerEntry
            return Coach(
                breathe = flagValue("breathe", defaults.breathe),
                watchIntent = flagValue("intent", defaults.watchIntent),
                riskNudge = flagValue("risk", defaults.riskNudge),
                earnBySteps = flagValue("steps", defaults.earnBySteps),
                stepsPerEntry = per
            )
        }
    }

    init { require(stepsPerEntry in STEP_OPTIONS) { "stepsPerEntry no permitido" } }

    fun encode(): String =
        "breathe=${flag(breathe)};intent=${flag(watchIntent)};risk=${flag(riskNudge)};" +
            "steps=${flag(earnBySteps)};per=$stepsPerEntry"
}
