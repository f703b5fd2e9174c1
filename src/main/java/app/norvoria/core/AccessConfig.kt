package app.norvoria.core

/**
 * Configuración de acceso: qué apps se vigilan y cómo se mide la entrada.
 *
 * - dailyEntries: entradas por día en las apps vigiladas. 0 = sin entradas.
 * - sessionMinutes: duración de cada sesión.
 * - nightStartHour/nightEndHour: ventana nocturna (circular) en la que no se ofrece entrar.
 *
 * Comparación de rigor entre configuraciones (isAtLeastAsStrictAs), ver [AccessPolicy.edit].
 */
data class AccessConfig(
    val guardedApps: Set<String> = DEFAULT_GUARDED,
    val dailyEntries: Int = 3,
    val sessionMinutes: Int = 5,
    val nightEnabled: Boolean = true,
    val nightStartHour: Int = 23,
    val nightEndHour: Int = 7,
) {
    init {
        require(dailyEntries in ENTRY_RANGE) { "dailyEntries fuera de rango" }
        require(sessionMinutes in SESSION_OPTIONS) { "sessionMinutes no permitido" }
        require(nightStartHour in 0..23 && nightEndHour in 0..23) { "hora fuera de rango" }
    }

    fun isGuarded(appKey: String) = appKey in guardedApps

    /** Horas del día que caen dentro de la ventana nocturna (circular). */
    fun nightHours(): Set<Int> {
        // Equal start and end means no night hours, not a full day. Example: 23 to 7 gives 23 and
        // 0 to 6, because the end hour is excluded.
        if (!nightEnabled || nightStartHour == nightEndHour) return emptySet()
        val hours = mutableSetOf<Int>()
        var h = nightStartHour
        // Ends because init keeps both hours in 0..23.
        while (h != nightEndHour) {
            hours.add(h)
            h = (h + 1) % 24
        }
        return hours
    }

    fun isNight(hour: Int) = hour in nightHours()

    /** Igual o más estricto que [other] en todo atributo. */
    fun isAtLeastAsStrictAs(other: AccessConfig): Boolean =
        guardedApps.containsAll(other.guardedApps) &&
            dailyEntries <= other.dailyEntries &&
            sessionMinutes <= other.sessionMinutes &&
            nightHours().containsAll(other.nightHours())

    /** Serializado plano `clave=valor` separado por ';'; ver [decode]. */
    fun encode(): String = listOf(
        "apps=${guardedApps.sorted().joinToString(",")}",
        "entries=$dailyEntries",
        "minutes=$sessionMinutes",
        "night=${if (nightEnabled) "1" else "0"}",
        "start=$nightStartHour",
        "end=$nightEndHour",
    ).joinToString(";")

    companion object {
        val DEFAULT_GUARDED = setOf("instagram", "youtube", "tiktok", "facebook")
        val ENTRY_RANGE = 0..5
        val SESSION_OPTIONS = listOf(2, 5, 10)
        // 10 minutes, the largest of SESSION_OPTIONS.
        const val MAX_SESSION_MS = 10 * 60_000L

        fun decode(raw: String?): AccessConfig? {
            if (raw.isNullOrBlank()) return null
            // A part without '=' gets an empty value, and a repeated key keeps its last value.
            val parts = raw.split(';').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val defaults = AccessConfig()
            // Each missing or invalid field falls back to its own default, so init never throws
            // here. An apps key with no valid names gives an empty set, not the defaults.
            return AccessConfig(
                guardedApps = parts["apps"]?.split(',')?.filter { APP_KEY.matches(it) }?.toSet()
                    ?: defaults.guardedApps,
                dailyEntries = parts["entries"]?.toIntOrNull()?.takeIf { it in ENTRY_RANGE } ?: defaults.dailyEntries,
                sessionMinutes = parts["minutes"]?.toIntOrNull()?.takeIf { it in SESSION_OPTIONS } ?: defaults.sessionMinutes,
                nightEnabled = parts["night"]?.let { it == "1" } ?: defaults.nightEnabled,
                nightStartHour = parts["start"]?.toIntOrNull()?.takeIf { it in 0..23 } ?: defaults.nightStartHour,
                nightEndHour = parts["end"]?.toIntOrNull()?.takeIf { it in 0..23 } ?: defaults.nightEndHour,
            )
        }

        // Claves de app admitidas al decodificar.
        private val APP_KEY = Regex("[A-Za-z0-9_.-]+")
    }
}
