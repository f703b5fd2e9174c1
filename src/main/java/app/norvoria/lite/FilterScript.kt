package app.norvoria.lite

import org.json.JSONException
import org.json.JSONObject

/**
 * Arma el JavaScript que se inyecta en Instagram. Es una concatenación
 * pura: `(engine) + (config JSON) + (toggles)`.
 *
 * La config se valida ANTES de inyectarla: si llega un JSON sin los labels o
 * selectores que el engine lee, falla RÁPIDO y con un mensaje legible.
 */
object FilterScript {

    private val REQUIRED_LABELS = listOf("sponsored", "suggested", "follow", "caughtUp")
    private val REQUIRED_SELECTORS = listOf("reelsEntry", "upsell", "exploreTiles", "feedReel")

    /** Arma el script listo para inyectar. `configJson` = contenido del asset. */
    fun build(engineJs: String, configJson: String, toggles: LiteToggles): String {
        val config = validate(configJson)
        return "${engineJs.trim().trimEnd(';')}($config, ${toggles.toJson()});"
    }

    /**
     * Valida el JSON de config y lo devuelve normalizado (compactado en una línea,
     * listo para interpolar en el script). Tira [IllegalArgumentException] si
     * falta alguna sección, label o selector que el engine necesita.
     */
    fun validate(configJson: String): String {
        val root = try {
            JSONObject(configJson)
        } catch (e: JSONException) {
            throw IllegalArgumentException("instagram.json no es JSON válido: ${e.message}", e)
        }
        val labels = root.optJSONObject("labels")
            ?: throw IllegalArgumentException("Falta \"labels\"")
        val selectors = root.optJSONObject("selectors")
            ?: throw IllegalArgumentException("Falta \"selectors\"")
        REQUIRED_LABELS.forEach { requireArray(labels, "labels", it) }
        REQUIRED_SELECTORS.forEach { requireArray(selectors, "selectors", it) }
        return root.toString()
    }

    private fun requireArray(parent: JSONObject, parentName: String, key: String) {
        if (parent.optJSONArray(key) == null) {
            throw IllegalArgumentException("Falta la lista \"$parentName.$key\"")
        }
    }
}
