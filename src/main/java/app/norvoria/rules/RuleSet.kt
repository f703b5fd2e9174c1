package app.norvoria.rules

/**
 * Conjunto completo de reglas activas: una versión y las apps soportadas.
 *
 * [EMPTY] no tiene aplicaciones registradas, así que con él no se bloquea
 * nada.
 */
data class RuleSet(
    val version: Int,
    val apps: List<AppRules>,
) {

    /**
     * Declared above init so it already exists when init reads it. toMap silently keeps the last
     * duplicate.
     */
    private val byPackage: Map<String, AppRules> =
        apps.flatMap { app -> app.packages.map { it to app } }.toMap()

    init {
        // El motor indexa por paquete: dos grupos declarando el mismo paquete
        // dejarían a uno mudo sin avisar. Mejor rechazar el conjunto entero.
        require(byPackage.size == apps.sumOf { it.packages.size }) {
            "Hay paquetes repetidos en las reglas"
        }
        // Keys must be unique too. Any duplicate rejects the whole set.
        require(apps.map { it.key }.toSet().size == apps.size) {
            "Hay claves (key) repetidas en las reglas"
        }
    }

    /** Todos los paquetes cubiertos. */
    val packageNames: List<String>
        get() = apps.flatMap { it.packages }

    /** Grupo de reglas del paquete dado, o `null` si no está cubierto. */
    fun forPackage(packageName: String?): AppRules? =
        packageName?.let(byPackage::get)

    companion object {
        // With no apps, both checks pass and every lookup returns null.
        val EMPTY = RuleSet(version = 0, apps = emptyList())
    }
}
