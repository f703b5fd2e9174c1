package app.norvoria.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

import androidx.core.app.NotificationManagerCompat

import app.norvoria.service.NorvoriaService

// True when this app currently has notification-listener access.
fun hasNotificationAccess(context: Context): Boolean {
    // Matches on package name only, so any listener component in this package counts.
    return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
}

// True when the system lists this app's accessibility service among the
// enabled services of any feedback type.
fun isServiceRunning(context: Context): Boolean {
    // A missing manager is treated as not running.
    val manager = context.getSystemService(AccessibilityManager::class.java) ?: return false
    // The all-feedback mask keeps the check independent of the feedback type the service declares.
    val enabledServices = manager.getEnabledAccessibilityServiceList(
        AccessibilityServiceInfo.FEEDBACK_ALL_MASK,
    )
    if (enabledServices.isEmpty()) return false
    for (service in enabledServices) {
        // Entries without resolved service info are skipped and never count as a match.
        val serviceInfo = service.resolveInfo?.serviceInfo ?: continue
        // Both package and class must match, so another service in this package is not enough.
        if (serviceInfo.packageName == context.packageName && serviceInfo.name == NorvoriaService::class.java.name) {
            return true
        }
    }
    return false
}

// True when this app's accessibility service is listed in the secure
// "enabled_accessibility_services" setting.
fun isServiceEnabled(context: Context): Boolean {
    val expectedComponent = ComponentName(context, NorvoriaService::class.java)
    // An absent setting means no services are enabled.
    val settingValue = Settings.Secure.getString(context.contentResolver, "enabled_accessibility_services")
        ?: return false
    val enabledServices = settingValue.split(':')
    // Malformed entries unflatten to null and never match; short forms like "pkg/.Svc" expand
    // before comparing.
    return enabledServices.any { ComponentName.unflattenFromString(it) == expectedComponent }
}
