package app.norvoria.rules

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Lee `rules.json` al modelo: `{"version", "apps": [{key, label, packageName, alsoPackages,
 * rules, hide, cover}]}`, con los mismos nombres de campo que las propiedades. Las acciones y
 * grupos van por nombre ("BACK", "FEED") y los colores como "#RRGGBB" o "#AARRGGBB".
 */
object RulesParser {

    private val COLOR = Regex("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")

    /** Cualquier entrada mal formada sale como [RulesFormatException]. */
    fun parse(text: String): RuleSet = try {
        val root = JSONObject(text)
        RuleSet(
            version = root.getInt("version"),
            apps = root.getJSONArray("apps").objects().map(::app),
        )
    } catch (e: JSONException) {
        throw RulesFormatException("JSON de reglas inválido: ${e.message}", e)
    } catch (e: IllegalArgumentException) {
        // Un require() del modelo, un nombre de enum desconocido o un color mal escrito.
        throw RulesFormatException("Reglas inválidas: ${e.message}", e)
    }

    private fun app(o: JSONObject): AppRules {
        val app = AppRules(
            key = o.getString("key"),
            label = o.getString("label"),
            packageName = o.getString("packageName"),
            rules = o.getJSONArray("rules").objects().map(::rule),
            alsoPackages = o.array("alsoPackages")?.strings().orEmpty(),
            hide = o.array("hide")?.objects().orEmpty()
                .map { HideTab(it.getString("name"), matcher(it.getJSONObject("matcher"))) },
        )
        // Sin "cover" quedan los colores por defecto del modelo.
        val cover = if (o.has("cover")) o.getJSONObject("cover") else return app
        return app.copy(cover = CoverColors(color(cover.getString("light")), color(cover.getString("dark"))))
    }

    private fun rule(o: JSONObject) = DetectionRule(
        name = o.getString("name"),
        action = BlockAction.valueOf(o.getString("action")),
        wholeApp = o.has("wholeApp") && o.getBoolean("wholeApp"),
        anyOf = o.array("anyOf")?.objects().orEmpty().map(::matcher),
        allOf = o.array("allOf")?.objects().orEmpty().map(::matcher),
        group = if (o.has("group")) RuleGroup.valueOf(o.getString("group")) else RuleGroup.SHORTS,
        click = if (o.has("click")) matcher(o.getJSONObject("click")) else null,
        hint = o.text("hint"),
    )

    private fun matcher(o: JSONObject) = NodeMatcher(
        viewId = o.text("viewId"),
        descriptionEquals = o.text("descriptionEquals"),
        descriptionPrefix = o.text("descriptionPrefix"),
        selected = if (o.has("selected")) o.getBoolean("selected") else null,
        descriptionAny = o.array("descriptionAny")?.strings().orEmpty(),
    )

    private fun color(raw: String): Int {
        require(COLOR.matches(raw)) { "Color inválido: '$raw'" }
        val argb = raw.substring(1).toLong(16)
        return (if (raw.length == 7) argb or 0xFF000000 else argb).toInt()
    }

    private fun JSONObject.text(name: String): String? = if (has(name)) getString(name) else null

    private fun JSONObject.array(name: String): JSONArray? = if (has(name)) getJSONArray(name) else null

    private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
}
