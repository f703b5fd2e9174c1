/*
 * Builds the app's single Compose screen from the stored settings and holds a few checks for
 * accessibility-service and notification-listener access. onCreate sets the system bars, gets the
 * settings store, the rules and the notification rules, then composes nothing until the settings
 * flow emits. It shows the setup flow until the user is onboarded, and the main screen after that.
 * While the activity is resumed, a loop polls the clocks, permissions and service state, and those
 * values key the statistics and UI models. UI callbacks either launch coroutines that write to the
 * store or start system settings screens, falling back to the general settings page when the
 * target activity is missing.
 */
package app.norvoria.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.norvoria.core.AccessPolicy
import app.norvoria.core.RiskHours
import app.norvoria.core.Stats
import app.norvoria.data.RulesRepository
import app.norvoria.data.SettingsStore
import app.norvoria.lite.LiteActivity
import app.norvoria.lite.LiteStats
import app.norvoria.notify.NotificationRulesRepository
import app.norvoria.service.NorvoriaService
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// True when this app currently has notification-listener access.
fun hasNotificationAccess(context: Context): Boolean {
    // The listener list holds package names only, so any notification-listener component of this
    // package counts as access.
    return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
}

// True when the system lists this app's accessibility service among the
// enabled services of any feedback type.
fun isServiceRunning(context: Context): Boolean {
    // A missing AccessibilityManager is treated the same as the service not running.
    val manager = context.getSystemService(AccessibilityManager::class.java) ?: return false
    val enabledServices = manager.getEnabledAccessibilityServiceList(
        AccessibilityServiceInfo.FEEDBACK_ALL_MASK,
    )
    if (enabledServices.isEmpty()) return false
    for (service in enabledServices) {
        // Entries that lack resolve or service info cannot be matched and are skipped.
        val serviceInfo = service.resolveInfo?.serviceInfo ?: continue
        // Both the package and the class name must match, so another app's service with the same
        // class name does not count, and neither does a different service in this package.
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
    // The setting is null when no accessibility service has been enabled yet, and that case reads
    // as not enabled.
    val settingValue = Settings.Secure.getString(context.contentResolver, "enabled_accessibility_services")
        ?: return false
    // The setting is a colon-separated list of flattened component names.
    val enabledServices = settingValue.split(':')
    // Comparing ComponentName objects rather than raw strings matches both the full and the
    // ".Class" short forms, because unflattenFromString expands a leading dot with the package
    // name. Malformed entries unflatten to null and never match.
    return enabledServices.any { ComponentName.unflattenFromString(it) == expectedComponent }
}

/**
 * onCreate does all of the composition work, and the open* methods are the system-settings targets
 * that the UI callbacks invoke.
 */
class MainActivity : ComponentActivity() {

    /**
     * This is a field so that registration happens during construction, before the activity
     * starts, as registerForActivityResult requires. The result is ignored: the coach callback
     * only asks for the permission.
     */
    private val stepPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark bars are the style before the settings load; once the settings arrive, the
        // SideEffect in the composition replaces them with the style for the resolved theme.
        applySystemBars(dark = true)
        super.onCreate(savedInstanceState)

        val context = this
        val store = SettingsStore(context)
        val rules = RulesRepository.get(context)
        val notificationRules = NotificationRulesRepository.get(context)
        // This is 48 dp in pixels for the app icons; for example, a density of 2.75 gives 132 px.
        val iconSizePx = (48f * resources.displayMetrics.density).toInt()

        setContent {
            // UI is rendered only once settings are loaded (no flash).
            val settingsFlow = remember { store.settings.map { it } }
            // While the value is still the null initial value, the lambda returns before composing
            // anything, so the first frame already uses the stored settings.
            val settings = settingsFlow.collectAsStateWithLifecycle(initialValue = null).value
                ?: return@setContent

            val scope = rememberCoroutineScope()

            // Resolve theme: manual override or follow system.
            val systemDark = isSystemInDarkTheme()
            // The current time is read during composition, so a time-dependent choice only changes
            // when this block recomposes.
            val prefersDark = settings.prefersDark(systemDark, LocalDateTime.now())
            // SideEffect runs after every successful composition, which keeps the bar icon colors
            // in step with the resolved theme.
            SideEffect { applySystemBars(prefersDark) }

            // ---- State updated by LaunchedEffects -------------------------------------------
            // Clock for the pause countdown.
            var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // Current hour (night window, pauses); date to detect day rollover.
            var hour by remember { mutableStateOf(LocalTime.now().hour) }
            // This is epoch minutes, and it is only used as a remember key so the access model is
            // rebuilt once per minute. For example, 1_700_000_000_000 ms / 60_000 gives
            // 28_333_333.
            var minute by remember { mutableStateOf(System.currentTimeMillis() / 60_000L) }
            var today by remember { mutableStateOf(LocalDate.now()) }
            // This and the following initial values are computed synchronously, so the first frame
            // shows the real state before the polling loop has run.
            var enabled by remember { mutableStateOf(isServiceEnabled(context)) }
            var serviceAlive by remember { mutableStateOf(isServiceRunning(context)) }
            var notificationsAllowed by remember { mutableStateOf(hasNotificationAccess(context)) }
            var unrestricted by remember { mutableStateOf(DevicePower.isUnrestricted(context)) }
            // Null means the icons are not loaded yet, and the rows then treat every app as
            // installed.
            var installedIcons by remember { mutableStateOf<Map<String, ImageBitmap>?>(null) }

            // Refreshes icons, clocks, permissions and service state while the activity is resumed.
            val lifecycleOwner = LocalLifecycleOwner.current
            // repeatOnLifecycle cancels the block when the activity leaves RESUMED and runs it
            // again on each resume, so icons are reloaded and polling stops while the activity is
            // paused.
            LaunchedEffect(lifecycleOwner) {
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    // Icons of the installed packages the rules know about.
                    installedIcons = withContext(Dispatchers.IO) {
                        // Packages that are not installed throw NameNotFoundException and are
                        // dropped, so a package missing from the map means the app is not
                        // installed. If several apps list the same package, toMap keeps the last
                        // pair.
                        rules.ruleSet.apps.flatMap { it.packages }.mapNotNull { packageName ->
                            try {
                                packageName to context.packageManager.getApplicationIcon(packageName)
                                    .toBitmap(iconSizePx, iconSizePx).asImageBitmap()
                            } catch (_: PackageManager.NameNotFoundException) {
                                null
                            }
                        }.toMap()
                    }

                    // Polling is used because permissions and service state change in the system
                    // settings, outside this app. The loop ends only through cancellation at
                    // delay. Assigning an equal value does not trigger recomposition, but tick
                    // changes on every pass.
                    while (true) {
                        val now = System.currentTimeMillis()
                        tick = now
                        hour = LocalTime.now().hour
                        minute = now / 60_000L
                        today = LocalDate.now()
                        enabled = isServiceEnabled(context)
                        serviceAlive = isServiceRunning(context)
                        notificationsAllowed = hasNotificationAccess(context)
                        unrestricted = DevicePower.isUnrestricted(context)
                        delay(TICK_MS)
                    }
                }
            }

            // The date key makes the day and week windows roll over at midnight even when the
            // history itself is unchanged.
            val statistics = remember(settings.history, today) { Stats.from(settings.history, today) }
            val liteStatistics = remember(settings.liteHistory, today) {
                Stats.from(settings.liteHistory, today)
            }
            val notificationStatistics = remember(settings.notificationHistory, today) {
                Stats.from(settings.notificationHistory, today)
            }

            // ---- Setup / first run ----------------------------------------------------------
            if (!settings.onboarded) {
                NorvoriaTheme(prefersDark) {
                    // The icon comes from the first package that has one. The app counts as
                    // installed if any of its packages is in the icon map, and always before the
                    // map has loaded.
                    val apps = rules.ruleSet.apps.map { app ->
                        SetupApp(
                            app.key,
                            app.label,
                            app.packages.firstNotNullOfOrNull { installedIcons?.get(it) },
                            // Unknown until the icons are loaded: treated as installed.
                            installedIcons?.let { icons -> app.packages.any { it in icons } } ?: true,
                        )
                    }
                    val status = SetupStatus(enabled, unrestricted, notificationsAllowed, Brand.current)
                    // The lambdas are built once per scope, and the scope is stable across
                    // recompositions, so the actions are not recreated on every recomposition.
                    val actions = remember(scope) {
                        SetupActions(
                            context::openAccessibilitySettings,
                            { DevicePower.openBattery(context) },
                            context::openNotificationAccess,
                            { config, foundVia -> FinishOnboardingBlock(scope, store, config, foundVia) },
                        )
                    }
                    Setup(apps, status, actions)
                }
                // This returns so the main screen is not composed until onboarding is finished.
                return@setContent
            }

            NorvoriaTheme(prefersDark) {
                val dateLabel = remember(today) { formatDate(today) }
                // Monitoring needs both the enabled setting and the manager listing the service.
                // Stalled means the setting says enabled but the manager does not list the
                // service.
                val monitoring = enabled && serviceAlive
                val stalled = enabled && !serviceAlive

                // The installed rule is the same as in setup, and a missing count in the
                // statistics shows as 0.
                val apps = rules.ruleSet.apps.map { app ->
                    AppRow(
                        app.key,
                        app.label,
                        app.packages.firstNotNullOfOrNull { installedIcons?.get(it) },
                        installedIcons?.let { icons -> app.packages.any { it in icons } } ?: true,
                        app.blockTitle,
                        app.blockSubtitle,
                        settings.isAppEnabled(app.key),
                        app.feedTitle,
                        app.feedSubtitle,
                        app.feedKey,
                        settings.isAppEnabled(app.feedKey),
                        app.hideTitle,
                        app.hideKey,
                        settings.isAppEnabled(app.hideKey),
                        statistics.todayByApp[app.key] ?: 0,
                        statistics.weekByApp[app.key] ?: 0,
                    )
                }

                // A lite category with no recorded events this week shows as 0.
                val liteSummary = LiteSummary(
                    settings.lite,
                    settings.redirectToLite,
                    liteStatistics.today,
                    liteStatistics.weekByApp[LiteStats.ADS] ?: 0,
                    liteStatistics.weekByApp[LiteStats.SUGGESTED] ?: 0,
                    liteStatistics.weekByApp[LiteStats.UNFOLLOWED] ?: 0,
                )

                // A category is on unless its id is in the disabled set, so categories that have
                // never been toggled default to on.
                val notificationsUi = NotificationsUi(
                    notificationsAllowed,
                    notificationRules.categories.map { category ->
                        NotificationCategoryRow(
                            category.id,
                            category.label,
                            category.shortLabel,
                            category.description,
                            category.id !in settings.disabledNotificationCategories,
                            notificationStatistics.weekByApp[category.id] ?: 0,
                        )
                    },
                    notificationStatistics.today,
                )

                // The hour and minute keys refresh the night flag, the running state of entries
                // and the current time about once per minute, even when the settings do not
                // change.
                val accessUi = remember(settings, today, hour, minute) {
                    val config = settings.effectiveAccess(today)
                    val labels = rules.ruleSet.apps.associate { it.key to it.label }
                    // A pending change is shown only until the day it takes effect.
                    val pending = settings.pendingAccess?.takeIf { it.fromDate > today.toString() }?.config
                    // Only today's entries are kept, and an unknown app key is shown as the key
                    // itself.
                    val entries = settings.entries
                        .filter { it.date == today.toString() }
                        .map { entry ->
                            EntryRow(
                                entry,
                                labels[entry.appKey] ?: entry.appKey,
                                AccessPolicy.isRunning(settings, entry, System.currentTimeMillis()),
                            )
                        }
                    // These are minutes since midnight; for example, 14:35 gives 14 * 60 + 35 =
                    // 875.
                    val now = LocalTime.now()
                    AccessUi(
                        config,
                        pending,
                        entries,
                        config.isNight(hour),
                        AccessPolicy.pausesLeft(settings, today),
                        AccessPolicy.canPause(settings, today, hour),
                        now.hour * 60 + now.minute,
                    )
                }

                // This is rebuilt only when the settings or the date change, not on each tick.
                val coachUi = remember(settings, today) {
                    CoachUi(
                        settings.coach,
                        RiskHours.counts(settings.history.hours, settings.entries).toList(),
                        settings.riskHour(),
                        settings.stepsOn(today),
                        settings.bonusEntries(today),
                        settings.hasFutureSelf,
                    )
                }

                // tick changes every TICK_MS, so the pause countdown passed here refreshes at that
                // rate.
                val uiState = MainUiState(
                    dateLabel,
                    monitoring,
                    stalled,
                    settings.remainingPauseMs(tick),
                    settings.inspectMode,
                    settings.themeMode,
                    apps,
                    statistics,
                    liteSummary,
                    notificationsUi,
                    accessUi,
                    settings.gateBlocked,
                    unrestricted,
                    Brand.current,
                    rules.ruleSet.version,
                    rules.error,
                    coachUi,
                )

                // Each store write runs on the composition's coroutine scope, so it is cancelled
                // if that composition is disposed before it finishes.
                val actions = remember(scope) {
                    MainActions(
                        context::openAccessibilitySettings,
                        { key, on -> scope.launch { store.setAppEnabled(key, on) } },
                        { scope.launch { PauseAction(store)() } },
                        { scope.launch { ResumeAction(store)() } },
                        { on -> scope.launch { store.setInspectMode(on) } },
                        { mode -> scope.launch { store.setThemeMode(mode) } },
                        { startActivity(Intent(context, LiteActivity::class.java)) },
                        context::openAppSettings,
                        context::openNotificationAccess,
                        { id, on -> scope.launch { store.setNotificationCategoryEnabled(id, on) } },
                        { toggles -> scope.launch { SetLiteTogglesAction(store, toggles)() } },
                        { on -> scope.launch { store.setRedirectToLite(on) } },
                        { config -> scope.launch { store.setAccess(config) } },
                        { scope.launch { store.cancelPendingAccess() } },
                        context::openPopupPermission,
                        { DevicePower.openBattery(context) },
                        { DevicePower.openAutostart(context) },
                        { entry, on -> scope.launch { AnswerCheckInAction(store, entry, on)() } },
                        { coach ->
                            scope.launch { store.setCoach(coach) }
                            // Step counting needs the activity recognition permission from Android 10 on.
                            if (coach.earnBySteps && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                checkSelfPermission("android.permission.ACTIVITY_RECOGNITION") !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                // The store write is launched without waiting, so the permission
                                // dialog can appear before the coach settings are saved.
                                stepPermission.launch("android.permission.ACTIVITY_RECOGNITION")
                            }
                        },
                        { startActivity(Intent(context, FutureSelfActivity::class.java)) },
                    )
                }

                MainScreen(uiState, actions)
            }
        }
    }

    /**
     * Makes the app fill the whole screen (edge-to-edge): the bars are transparent and the
     * app draws behind them.
     *
     * [dark] = light icons on dark bars; false = dark icons on light ones.
     */
    private fun applySystemBars(dark: Boolean) {
        // A transparent scrim lets the content show through both bars.
        val scrim = Color.TRANSPARENT
        val style = if (dark) {
            // status/navigation icons in light color
            SystemBarStyle.dark(scrim)
        } else {
            // status/navigation icons in dark color
            SystemBarStyle.light(scrim, scrim)
        }
        // The status bar and the navigation bar always get the same style.
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)

        // No translucent "dip" on the navigation bar (lets the background extend under it).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The property exists only from Android 10, hence the version check.
            window.isNavigationBarContrastEnforced = false
        }
    }

    /** Opens the app’s settings (so the user can grant the missing permission). */
    internal fun openAppSettings() {
        // The "package" URI selects this app's own details page.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /** Opens the MIUI permission editor for this app; falls back to the app’s settings. */
    internal fun openPopupPermission() {
        // This is an explicit component that targets the MIUI security center.
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"
            )
            putExtra("extra_pkgname", packageName)
        }
        // RuntimeException covers both ActivityNotFoundException on devices without the component
        // and SecurityException when it cannot be launched, and both fall back to the app
        // settings.
        try {
            startActivity(intent)
        } catch (_: RuntimeException) {
            openAppSettings()
        }
    }

    /** Opens device notification access controls. */
    internal fun openNotificationAccess() {
        try {
            // Devices without a listener-settings screen fall back to the general settings page.
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /** Opens accessibility settings. */
    internal fun openAccessibilitySettings() {
        try {
            // Devices without an accessibility settings screen fall back to the general settings
            // page.
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private companion object {
        /**
         * This is the polling interval of the resumed loop in milliseconds, which is also the
         * refresh rate of the pause countdown.
         */
        const val TICK_MS = 500L
        val Spanish: Locale = Locale.forLanguageTag("es")
        /**
         * The pattern gives the weekday name, the day number, the word "de" and the month name.
         */
        val DateFormat: DateTimeFormatter =
            DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", Spanish)

        /** Formats [date] in Spanish with its first letter capitalized. */
        fun formatDate(date: LocalDate): String =
            date.format(DateFormat).replaceFirstChar { it.titlecase(Spanish) }
    }
}
