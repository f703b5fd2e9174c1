package app.norvoria.rules

/**
 * Resultado de una coincidencia: la regla que disparó, la app a la que
 * pertenece y el paquete REAL que está en primer plano.
 */
data class RuleMatch(
    val app: AppRules,
    val rule: DetectionRule,
    val packageName: String = app.packageName,
)
