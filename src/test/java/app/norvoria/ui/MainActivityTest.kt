/*
 * Drives the main screen's rows and tabs in MainActivity under Robolectric, with the store put
 * into a known onboarded state before each test and cleared after it. Each test taps a row by its
 * text and then either polls the stored Settings until the expected change appears or reads the
 * next intent Robolectric recorded as started. Taps go through helpers that pick the first
 * clickable match, scroll it into view and wait for the UI to settle. Stored values are compared
 * with snapshots taken before the tap, so a test checks that a switch flips rather than that it
 * reaches a fixed value.
 */
package app.norvoria.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS
import android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.provider.Settings.Secure
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.core.AccessConfig
import app.norvoria.core.Settings
import app.norvoria.core.ThemeMode
import app.norvoria.data.SettingsStore
import app.norvoria.data.SharedDataStore
import app.norvoria.lite.LiteActivity
import app.norvoria.service.NorvoriaService
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The main screen's jobs, run through MainActivity with an onboarded store. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that no row sits under the floating top and tab bars when tapped.
@Config(qualifiers = "h3000dp")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The store is made lazily because rule.activity exists only once the rule has started the
     * activity.
     */
    private val store by lazy { SettingsStore(rule.activity) }
    /**
     * Takes the flow's first emission, blocking, as a snapshot of the current Settings.
     */
    private fun settings(): Settings = runBlocking { store.settings.first() }

    @Before fun onboard() {
        runBlocking {
            store.cancelPendingAccess()
            // Baseline the tests depend on: only instagram is guarded, with 3 daily entries.
            // Adding YouTube later must give exactly {instagram, youtube}, and the entry count
            // moves 3 → 2 → 3.
            store.setAccessNow(AccessConfig(guardedApps = setOf("instagram"), dailyEntries = 3, nightEnabled = false))
            store.finishOnboarding("test")
        }
        // The "Bloqueos" text appearing shows that the main screen has picked up the onboarded
        // store.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Bloqueos").fetchSemanticsNodes().isNotEmpty() }
    }

    // The store lives as long as the process: leave it empty, as a first run finds it.
    @After fun clear() = runBlocking { SharedDataStore.get(rule.activity).edit { it.clear() }; Unit }

    /**
     * Requiring a click action skips plain labels that carry the same text as a row.
     */
    private fun node(m: SemanticsMatcher) = rule.onAllNodes(m and hasClickAction()).onFirst()
    /**
     * A substring match lets a row whose text holds more than the given words still match.
     */
    private fun tap(text: String) = tap(hasText(text, substring = true))
    private fun tap(m: SemanticsMatcher) {
        node(m).performScrollTo().performClick()
        rule.waitForIdle()
    }
    private fun tab(t: Tab) {
        // Tab-bar items are selectable, which tells a tab apart from other nodes with the same
        // title.
        node(hasText(t.title) and isSelectable()).performClick()
        rule.waitForIdle()
    }
    /**
     * Store writes land asynchronously, so the test polls the snapshot for up to 5 s instead of
     * reading it once.
     */
    private fun until(check: (Settings) -> Boolean) = rule.waitUntil(5_000) { check(settings()) }
    private fun shows(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Robolectric removes each intent as it is read, so every call returns the next one started
     * since the last read.
     */
    private fun started() = shadowOf(rule.activity).nextStartedActivity

    @Test fun statusAndAlertsOpenTheirScreens() {
        // With no accessibility service enabled, the status starts as off.
        shows("APAGADO")
        tap("Abrir accesibilidad")
        assertEquals(ACTION_ACCESSIBILITY_SETTINGS, started().action)

        // Service on and running: the status reads active and the battery alert takes over.
        val component = ComponentName(rule.activity, NorvoriaService::class.java)
        // The service is marked enabled through both the secure setting and, below,
        // AccessibilityManager's enabled list.
        Secure.putString(rule.activity.contentResolver, "enabled_accessibility_services", component.flattenToString())
        val info = AccessibilityServiceInfo()
        // AccessibilityServiceInfo has no public setter for its resolve info, so reflection gives
        // it a ServiceInfo naming NorvoriaService.
        ReflectionHelpers.setField(info, "mResolveInfo", ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        shadowOf(rule.activity.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
        // A second of clock time lets the screen notice the newly enabled service before ACTIVO is
        // awaited.
        rule.mainClock.advanceTimeBy(1_000)
        shows("ACTIVO")
        tap("Quitar el límite")
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)

        // With the gate blocked, the missing-permission alert appears, and its button's intent
        // carries the action string checked below.
        runBlocking { store.setGateBlocked(true) }
        shows("Falta un permiso")
        tap("Abrir permisos")
        assertEquals("miui.intent.action.APP_PERM_EDITOR", started().action)
    }

    @Test fun checkInAnswerIsStored() {
        // An entry made two hours ago whose session is over waits for its Sí/No.
        runBlocking { store.enter("instagram", "mirar mensajes", System.currentTimeMillis() - 7_200_000L, LocalDateTime.now()) }
        shows("mirar mensajes")
        tap(hasText("Sí"))
        // Only kept == true ends the wait, so an unanswered or false value keeps polling.
        until { s -> s.entries.single { it.reason == "mirar mensajes" }.kept == true }
        shows("Cumplido")
    }

    @Test fun pauseAndResume() {
        tap("Pausar Reels 10 min")
        // Pausing sets pausedUntilMs to a time in the future; resuming sets it back to 0.
        until { it.pausedUntilMs > System.currentTimeMillis() }
        shows("REELS EN PAUSA")
        tap("Reanudar")
        until { it.pausedUntilMs == 0L }
        shows("Pausar Reels 10 min")
    }

    @Test fun statsAndDayWeekToggle() {
        runBlocking {
            // 3 blocks today and 2 yesterday give the "1 más que ayer" line (3 − 2 = 1).
            repeat(3) { store.recordBlock("instagram") }
            repeat(2) { store.recordBlock("instagram", LocalDateTime.now().minusDays(1)) }
        }
        shows("1 más que ayer")
        // Week view: Instagram's row and the 7-day total both read 5; the day view turns the row to 3.
        rule.onAllNodesWithText("5").assertCountEquals(2)
        // Excluding selectable nodes skips the tab of the same name and taps the stats toggle.
        tap(hasText("Hoy") and !isSelectable())
        // In the day view only the 7-day total still reads 5.
        rule.onAllNodesWithText("5").assertCountEquals(1)
    }

    @Test fun appSwitchesWriteTheStore() {
        tab(Tab.APPS)
        // The snapshot taken before the taps lets each switch be checked as flipped, whatever its
        // starting value.
        val before = settings()
        tap("Bloquear Reels")
        tap("Ocultar la pestaña Reels")
        tap("Quitar el feed de inicio")
        until { s -> listOf("instagram", "instagram.hide", "instagram.feed").all { s.isAppEnabled(it) != before.isAppEnabled(it) } }
        // Guarding YouTube too is stricter, so it applies at once.
        rule.onAllNodes(hasText("Pedir para qué entras") and hasClickAction())[1].performScrollTo().performClick()
        until { it.access.guardedApps == setOf("instagram", "youtube") }
    }

    @Test fun liteRowsOpenRedirectAndFilter() {
        tab(Tab.APPS)
        tap("Abrir Instagram limpio")
        assertEquals(LiteActivity::class.java.name, started().component?.className)
        val before = settings()
        // Both the redirect switch and the filter set inside the Filtros sheet, closed with Listo,
        // are compared with the same snapshot.
        tap("Usar siempre la versión limpia")
        until { it.redirectToLite != before.redirectToLite }
        tap("Filtros")
        tap("Ocultar reels de cuentas que sigo")
        tap("Listo")
        until { it.lite.hideFeedReels != before.lite.hideFeedReels }
    }

    @Test fun notificationAccessAndCategories() {
        tab(Tab.APPS)
        tap("Acceso a notificaciones")
        assertEquals(ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
        // The check holds whether the tap adds "suggested" to the disabled categories or removes
        // it.
        val before = "suggested" in settings().disabledNotificationCategories
        tap("Quitar sugerencias y recomendaciones")
        until { ("suggested" in it.disabledNotificationCategories) != before }
    }

    @Test fun looserAccessWaitsAndCanBeCancelled() {
        tab(Tab.SETTINGS)
        // Going from 3 to 2 entries is stricter, so it is stored as the current access at once.
        tap(hasContentDescription("Menos"))
        until { it.access.dailyEntries == 2 }
        tap(hasContentDescription("Más"))
        // Going back from 2 to 3 is looser, so it is queued as pendingAccess while the current
        // access stays at 2.
        until { it.pendingAccess?.config?.dailyEntries == 3 }
        shows("DESDE MAÑANA")
        tap("Cancelar")
        // Cancelling clears the queued change and leaves the stricter 2 in force.
        until { it.pendingAccess == null && it.access.dailyEntries == 2 }
    }

    @Test fun coachSwitchesAndFutureSelf() {
        tab(Tab.SETTINGS)
        val before = settings().coach
        tap("Vigilar la intención")
        until { it.coach.watchIntent != before.watchIntent }
        tap("Respirar antes de entrar")
        // Comparing the whole coach object with a copy of the snapshot that has only those two
        // fields flipped shows that no other coach setting changed.
        until { it.coach == before.copy(watchIntent = !before.watchIntent, breathe = !before.breathe) }
        tap("Tu yo de la mañana")
        assertEquals(FutureSelfActivity::class.java.name, started().component?.className)
    }

    @Test fun appearanceAndInspectMode() {
        tab(Tab.SETTINGS)
        tap("Oscuro")
        until { it.themeMode == ThemeMode.DARK }
        tap("Modo inspección")
        until { it.inspectMode }
        // While inspect mode is on, the screen shows the logcat command.
        shows("adb logcat -s NorvoriaInspect")
        tap("Modo inspección")
        until { !it.inspectMode }
    }

    @Test fun systemSettingsRowsOpenTheirScreens() {
        tab(Tab.SETTINGS)
        tap("Servicio de accesibilidad")
        assertEquals(ACTION_ACCESSIBILITY_SETTINGS, started().action)
        // started() is read after each tap, so each assertion sees that tap's intent.
        tap("Batería sin restricciones")
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
    }
}
