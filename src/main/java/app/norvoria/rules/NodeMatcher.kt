package app.norvoria.rules

/**
 * Un criterio que debe cumplir un nodo de la pantalla. Necesita al menos un
 * criterio (viewId o descripción) y admite como mucho una forma de comparar
 * la descripción.
 */
data class NodeMatcher(
    val viewId: String? = null,
    val descriptionEquals: String? = null,
    val descriptionPrefix: String? = null,
    /**
     * Si se declara, el nodo encontrado debe tener exactamente ese estado
     * `selected`.
     */
    val selected: Boolean? = null,
    /**
     * ALTERNATIVA de descriptionEquals: la descripción debe ser IGUAL a
     * CUALQUIERA de estos valores (OR), sin distinguir mayúsculas.
     */
    val descriptionAny: List<String> = emptyList(),
) {

    val hasDescription: Boolean
        get() = descriptionEquals != null || descriptionPrefix != null ||
            descriptionAny.isNotEmpty()

    init {
        // Nulls drop out, and each descriptionAny entry counts as a criterion, so the blank check
        // below covers every entry.
        val conditions = listOfNotNull(viewId, descriptionEquals, descriptionPrefix) + descriptionAny
        require(conditions.isNotEmpty()) {
            "Cada condición necesita viewId, descriptionEquals o descriptionPrefix"
        }
        // Solo una forma de comparar la descripción: equals, prefix o any.
        val descriptionMatchers = listOf(descriptionEquals, descriptionPrefix)
            .count { it != null } + if (descriptionAny.isEmpty()) 0 else 1
        // descriptionAny counts as one way however many entries it has, so equals plus any gives 2
        // and is rejected.
        require(descriptionMatchers <= 1) {
            "Una condición no puede tener descriptionEquals y descriptionPrefix a la vez"
        }
        conditions.forEach { criterion ->
            require(criterion.isNotBlank()) { "El criterio de una condición no puede estar vacío" }
        }
    }

    /** Matcher por viewId. */
    val isViewIdMatcher: Boolean
        get() = viewId != null

    /** viewId completo para `findAccessibilityNodeInfosByViewId`. */
    fun fullViewId(packageName: String): String {
        // Example: viewId "feed" in package "com.x" gives "com.x:id/feed". Calling this on a
        // description matcher throws IllegalStateException, so check isViewIdMatcher first.
        val id = checkNotNull(viewId) { "No es una condición por viewId" }
        // Un identificador ya completo se usa tal cual.
        return if (id.contains(":id/")) id else "$packageName:id/$id"
    }

    /**
     * ¿El nodo encontrado por este matcher cumple con lo que la condición
     * exige de más?
     */
    fun matchesFoundNode(description: CharSequence?, isSelected: Boolean): Boolean {
        if (selected != null && selected != isSelected) return false
        // A viewId matcher without a description only needs the node to exist and the selected
        // state to agree.
        if (!hasDescription) return true
        return descriptionMatches(description)
    }

    /**
     * ¿Esta condición se cumple por su descripción? Siempre falso para los
     * matchers por viewId.
     */
    fun matchesDescription(description: CharSequence?, isSelected: Boolean): Boolean {
        // ViewId matchers never match here, even if they also declare a description; that
        // description is checked through matchesFoundNode instead.
        if (isViewIdMatcher || description == null) return false
        if (selected != null && selected != isSelected) return false
        return descriptionMatches(description)
    }

    private fun descriptionMatches(description: CharSequence?): Boolean {
        // A node without a description never matches.
        val text = description?.toString() ?: return false
        return when {
            // Init allows at most one of these three, so the branch order does not change the
            // result.
            descriptionEquals != null -> text.equals(descriptionEquals, ignoreCase = true)
            descriptionPrefix != null -> text.startsWith(descriptionPrefix, ignoreCase = true)
            descriptionAny.isNotEmpty() -> descriptionAny.any { text.equals(it, ignoreCase = true) }
            else -> false
        }
    }
}
