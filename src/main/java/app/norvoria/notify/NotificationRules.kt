package app.norvoria.notify

import app.norvoria.rules.RulesFormatException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Las reglas de notificaciones enganchosas cargadas desde `assets`: paquetes a
 * inspeccionar y categorías con las que se clasifican sus notificaciones.
 */
data class NotificationRules(
    val version: Int,
    /** Apps cuyas notificaciones se inspeccionan: las conocidas más las "extra" de un fichero de depuración. */
    val packages: Set<String>,
    val categories: List<NotificationCategory>,
) {
    init {
        // Category ids must be unique, because disabled categories are looked up by id. A failing
        // require throws IllegalArgumentException, which parse turns into RulesFormatException.
        require(categories.map { it.id }.toSet().size == categories.size) { "Hay categorías con el mismo id" }
    }

    /** Reemplaza el conjunto de [packages] por la unión con [extra]. */
    fun withExtraPackages(extra: Collection<String>): NotificationRules =
        copy(packages = packages + extra)

    /**
     * Clasifica una notificación.
     *
     * @param packageName paquete de la app que la envió.
     * @param channelId canal de la notificación (puede ser `null`).
     * @param texts textos de la notificación.
     * @param disabled ids de categorías que el usuario **ha apagado** en Ajustes.
     * @return la primera categoría que encaja, o `null` si la notificación queda sin tocar.
     */
    fun match(
        packageName: String?,
        channelId: String?,
        texts: List<CharSequence>,
        disabled: Set<String> = emptySet(),
    ): NotificationCategory? {
        // Primera comprobación: el paquete.
        if (packageName == null || packageName !in packages) return null

        // Se descartan las categorías que el usuario ha apagado.
        val enabledCategories = categories.filter { it.id !in disabled }
        // With every category switched off nothing can match, so the texts are not even
        // normalized.
        if (enabledCategories.isEmpty()) return null

        // Texts that normalize to an empty string, such as whitespace only, are dropped before
        // matching.
        val normalizedTexts = texts.map { TextNormalizer.normalize(it) }.filter { it.isNotEmpty() }

        // Catalog order sets priority: when several categories fit, the one listed first wins.
        return enabledCategories.firstOrNull { it.matches(channelId, normalizedTexts) }
    }

    companion object {
        val EMPTY = NotificationRules(version = 0, packages = emptySet(), categories = emptyList())

        /**
         * A missing packages or categories array, or a category without id, raises JSONException.
         * A missing version defaults to 1.
         */
        fun parse(json: String): NotificationRules = try {
            val root = JSONObject(json)
            NotificationRules(
                version = root.optInt("version", 1),
                packages = root.getJSONArray("packages").strings().toSet(),
                categories = root.getJSONArray("categories").objects().map { parseCategory(it) },
            )
        } catch (e: JSONException) {
            throw RulesFormatException("JSON de notificaciones inválido: ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            throw RulesFormatException("Reglas de notificaciones inválidas: ${e.message}", e)
        }

        /**
         * Saca solo el campo `packages`, sin validar las categorías. Se usa para
         * leer el fichero de depuración, que no tiene que ser un catálogo completo:
         * basta con que diga qué paquetes hay que inspeccionar.
         */
        fun parsePackages(json: String): Set<String> = try {
            // A missing packages array or malformed JSON yields an empty set instead of an error.
            JSONObject(json).optJSONArray("packages")?.strings()?.toSet() ?: emptySet()
        } catch (e: JSONException) {
            emptySet()
        }

        /**
         * label falls back to id. shortLabel falls back to label, then to id.
         */
        private fun parseCategory(obj: JSONObject): NotificationCategory = NotificationCategory(
            id = obj.getString("id"),
            label = obj.optString("label", obj.getString("id")),
            shortLabel = obj.optString("shortLabel", obj.optString("label", obj.getString("id"))),
            description = obj.optString("description", ""),
            textContains = obj.optJSONArray("textContains")?.strings().orEmpty(),
            channelIds = obj.optJSONArray("channelIds")?.strings().orEmpty(),
        )

        private fun JSONArray.strings(): List<String> =
            List(length()) { getString(it) }

        private fun JSONArray.objects(): List<JSONObject> =
            List(length()) { getJSONObject(it) }
    }
}
