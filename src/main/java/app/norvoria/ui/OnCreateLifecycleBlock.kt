/*
 * While the lifecycle owner is resumed, a Compose effect loads icons for the rule set's packages
 * on the IO dispatcher and polls clock and device status every half second. Each result is written
 * into a state holder the caller owns. The effect is keyed on lifecycleOwner, so a new owner
 * restarts it. Dropping below RESUMED cancels the polling loop and any pending icon load, and
 * returning to RESUMED starts both again.
 */
package app.norvoria.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.norvoria.core.Settings
import app.norvoria.data.RulesRepository
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun OnCreateLifecycleBlock(
    lifecycleOwner: LifecycleOwner,
    activity: MainActivity,
    rules: RulesRepository.Loaded,
    iconSizePx: Int,
    installedIcons: MutableState<Map<String, ImageBitmap>>,
    latestSettings: State<Settings>,
    nowMs: MutableLongState,
    today: MutableState<LocalDate>,
    hour: MutableState<Int>,
    minute: MutableState<Long>,
    serviceEnabled: MutableState<Boolean>,
    serviceRunning: MutableState<Boolean>,
    notificationAccess: MutableState<Boolean>,
    batteryFree: MutableState<Boolean>,
) {
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Load installed-app icons off the main thread on every resume.
            launch {
                installedIcons.value = withContext(Dispatchers.IO) {
                    loadInstalledAppIcons(
                        activity,
                        rules.ruleSet.packageNames,
                        iconSizePx,
                    )
                }
            }
            // Keep clocks/status live while foregrounded.
            while (true) {
                val now = System.currentTimeMillis()
                // Only tick nowMs while a pause is active or has just expired.
                if (latestSettings.value.pausedUntilMs > now - 1000L) {
                    nowMs.longValue = now
                }
                today.value = LocalDate.now()
                hour.value = LocalTime.now().hour
                // Whole minutes since the epoch, e.g. 125,000 ms gives 2, so this value changes
                // only when the minute rolls over.
                minute.value = System.currentTimeMillis() / 60000L
                serviceEnabled.value = isServiceEnabled(activity)
                serviceRunning.value = isServiceRunning(activity)
                notificationAccess.value = hasNotificationAccess(activity)
                batteryFree.value = DevicePower.isUnrestricted(activity)
                // Besides pacing the loop, delay is the point where cancellation lands when the
                // lifecycle leaves RESUMED.
                delay(500L)
            }
        }
    }
}
