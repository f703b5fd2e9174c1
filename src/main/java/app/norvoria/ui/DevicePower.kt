package app.norvoria.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager

/**
 * Opens the system and vendor screens where the user can lift background restrictions on the app:
 * the battery-optimization exemption and, where the brand has one, an auto-launch toggle. It can't
 * grant either one itself; the user hits the switch. Every launch is guarded, since not every
 * device ships every screen.
 */
internal object DevicePower {

    /**
     * True when the app is exempt from battery optimization, or when no [PowerManager] is available.
     */
    fun isUnrestricted(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName)
            ?: true

    /**
     * The exemption flow: the direct request prompt while the app isn't exempt yet, then the
     * exemption list, then the app's App Info page.
     */
    fun openBattery(context: Context) {
        // The package: URI points the request prompt and App Info at this app.
        val packageUri = Uri.fromParts("package", context.packageName, null)
        val manage = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
        val list = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        val details = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
        // The direct prompt is listed only while the app isn't exempt; otherwise the exemption
        // list is tried first.
        startFirst(
            context,
            listOfNotNull(if (!isUnrestricted(context)) manage else null)
                .plus(listOf(list, details)),
        )
    }

    /**
     * The brand's auto-launch screens, each tried in turn, and last of all the app's App Info page.
     */
    fun openAutostart(context: Context) {
        val packageUri = Uri.fromParts("package", context.packageName, null)
        // If the brand lists no components, App Info is the only screen tried.
        val vendor = Brand.current.autostart.map { Intent().setComponent(it) }
        startFirst(context, vendor + Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
    }

    /** Starts the first intent that opens; if none does, falls back to the main Settings screen. */
    private fun startFirst(context: Context, intents: List<Intent>) {
        // Order is preference: the first screen that starts wins and the rest are never opened.
        for (intent in intents) {
            try {
                // NEW_TASK lets this start from a non-Activity context.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: ActivityNotFoundException) {
                // this ROM doesn't carry that screen; on to the next
            } catch (_: SecurityException) {
                // a vendor class that won't resolve, or won't open to us; keep going down the list
            }
        }
        try {
            // Last resort; if even main Settings is missing, nothing opens and no error reaches
            // the caller.
            context.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
        }
    }
}
