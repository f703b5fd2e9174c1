package app.norvoria.notify

import android.content.Context
import android.util.Log
import app.norvoria.rules.RulesFormatException
import java.io.IOException

/** Carga `notification_rules.json` (y, si existe, el de depuración) desde `assets`. */
object NotificationRulesRepository {

    private const val TAG = "Norvoria"
    private const val ASSET = "notification_rules.json"

    /**
     * Lista opcional de paquetes "extra" a inspeccionar, para pruebas manuales.
     * No es un segundo catálogo de reglas: basta un `packages` con los paquetes a
     * vigilar. Sus paquetes se añaden a los del asset principal, no sustituyen nada.
     */
    private const val DEBUG_ASSET = "notification_rules_debug.json"

    @Volatile
    private var cached: NotificationRules? = null

    /**
     * The volatile read skips the lock once rules are cached. The lock makes load run only once,
     * since it never returns null.
     */
    fun get(context: Context): NotificationRules {
        cached?.let { return it }
        return synchronized(this) {
            cached ?: load(context.applicationContext).also { cached = it }
        }
    }

    private fun load(context: Context): NotificationRules {
        // If the main asset fails, EMPTY is cached for the life of the process and the debug asset
        // is never read.
        val base = try {
            val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
            NotificationRules.parse(text)
        } catch (e: IOException) {
            Log.e(TAG, "No se pudo leer $ASSET", e)
            return NotificationRules.EMPTY
        } catch (e: RulesFormatException) {
            Log.e(TAG, "$ASSET tiene errores", e)
            return NotificationRules.EMPTY
        }

        // A missing debug asset is the normal case and adds no packages.
        val extra = try {
            context.assets.open(DEBUG_ASSET).bufferedReader().use {
                NotificationRules.parsePackages(it.readText())
            }
        } catch (e: IOException) {
            emptySet()
        }
        return base.withExtraPackages(extra)
    }
}
