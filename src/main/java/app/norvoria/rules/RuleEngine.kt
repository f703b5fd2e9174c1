package app.norvoria.rules

/**
 * Decide qué regla coincide con la pantalla aplicando las reglas declarativas
 * sobre lo que [ScreenProbe] ve en ella.
 */
class RuleEngine(private val ruleSet: RuleSet) {

    /**
     * Devuelve la primera regla que coincide con la pantalla, o `null` en
     * cualquier otro caso.
     *
     * @param isGroupEnabled indica si un grupo ([RuleGroup.SHORTS]/
     * [RuleGroup.FEED]) está activado para la app. Por defecto todo activado;
     * las reglas de un grupo apagado se saltan.
     */
    fun evaluate(
        packageName: String?,
        probe: ScreenProbe,
        isGroupEnabled: (AppRules, RuleGroup) -> Boolean = { _, _ -> true },
    ): RuleMatch? {
        val app = ruleSet.forPackage(packageName) ?: return null
        val pkg = packageName ?: app.packageName
        // Rule order is priority, and the first match wins. The probe is never consulted for rules
        // in a disabled group.
        val rule = app.rules.firstOrNull { candidate ->
            isGroupEnabled(app, candidate.group) && matches(candidate, pkg, probe)
        }
        // Sin regla que coincida no hay nada que bloquear.
        return rule?.let { RuleMatch(app, it, pkg) }
    }

    /**
     * A rule with empty anyOf and empty allOf matches any screen, because all() over an empty list
     * is true.
     */
    private fun matches(rule: DetectionRule, packageName: String, probe: ScreenProbe): Boolean {
        // Regla de app entera: no hay nada visual que comprobar.
        if (rule.wholeApp) return true
        // Alguna de las anyOf (si las hay) debe estar presente...
        if (rule.anyOf.isNotEmpty() && !anyMatches(rule.anyOf, packageName, probe)) {
            return false
        }
        // ...y cada allOf debe estarlo.
        return rule.allOf.all { anyMatches(listOf(it), packageName, probe) }
    }

    /**
     * Evalúa UN bloque de matchers, que puede mezclar matchers por viewId y
     * por descripción. Los por viewId se prueban primero y, solo si ninguno
     * encuentra un nodo, se buscan las descripciones.
     */
    private fun anyMatches(matchers: List<NodeMatcher>, packageName: String, probe: ScreenProbe): Boolean {
        // ViewId lookups short-circuit on the first hit. Description matchers go to the probe
        // together in a single call.
        val (byViewId, byDescription) = matchers.partition { it.isViewIdMatcher }
        if (byViewId.any { probe.hasVisibleViewId(it.fullViewId(packageName), it) }) return true
        // An empty description list returns false without querying the probe.
        return byDescription.isNotEmpty() &&
            probe.hasVisibleDescription(byDescription)
    }
}
