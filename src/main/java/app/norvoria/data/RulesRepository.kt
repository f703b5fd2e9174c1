package app.norvoria.data

import android.content.Context
import android.util.Log
import app.norvoria.rules.RuleSet
import app.norvoria.rules.RulesFormatException
import app.norvoria.rules.RulesParser
import java.io.IOException

/**
 * Carga rules.json de assets una sola vez. Si el archivo no existe o está roto,
 * el resultado es un conjunto de reglas vacío con un mensaje de error.
 */
object RulesRepository {

    private const val ASSET = "rules.json"
    private const val TAG = "Norvoria"

    @Volatile private var cached: Loaded? = null

    data class Loaded(val ruleSet: RuleSet, val error: String?)

    fun get(context: Context): Loaded {
        cached?.let { return it }
        return synchronized(this) {
            // Checked again under the lock so only one load runs. A failed load is cached too and
            // never retried.
            cached ?: load(context.applicationContext).also { cached = it }
        }
    }

    private fun load(context: Context): Loaded = try {
        val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
        Loaded(RulesParser.parse(text), null)
    } catch (e: IOException) {
        Log.e(TAG, "No se pudo leer $ASSET", e)
        Loaded(RuleSet.EMPTY, "No se pudo leer $ASSET")
    } catch (e: RulesFormatException) {
        Log.e(TAG, "$ASSET tiene errores", e)
        Loaded(RuleSet.EMPTY, e.message)
    }
}
