/*
 * Exercises LiteActivity under Robolectric with a Compose rule. Each test goes through launch,
 * which writes toggles and an access config with no guarded apps to SettingsStore and then starts
 * the activity. It then pulls the private WebView out by reflection. Assertions read the WebView
 * shadow (last loaded URL, evaluated JavaScript, reload and back counts) and the activity shadow's
 * started intents. stored and ticks let DataStore writes and the activity's per-second watcher run
 * on Robolectric's paused main looper. request builds a plain main-frame GET so tests can call
 * shouldOverrideUrlLoading directly.
 */
package app.norvoria.lite

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.core.AccessConfig
import app.norvoria.core.Settings
import app.norvoria.data.SettingsStore
import app.norvoria.gate.GateActivity
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiteActivityTest {

    /**
     * Empty rule, because ActivityScenario starts the activity itself; the rule only finds and
     * drives the Compose nodes that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The tests expect the activity to see what this store writes, for example the toggles saved
     * just before launch.
     */
    private val store = SettingsStore(app)
    /**
     * Trailing slash matters: it is compared verbatim with the WebView's lastLoadedUrl.
     */
    private val home = "${LiteRouter.ORIGIN}/"
    private lateinit var activity: LiteActivity
    private lateinit var web: WebView

    /** Arranca Lite como lo hace Android, con [toggles] guardados e Instagram sin vigilar. */
    private fun launch(toggles: LiteToggles = LiteToggles(), extra: Intent.() -> Unit = {}): ActivityScenario<LiteActivity> {
        // runBlocking makes both writes finish before the activity starts. The empty guarded set
        // keeps the entrance open, so the watcher does not send the activity to the gate unless a
        // test guards Instagram later.
        runBlocking {
            store.setLiteToggles(toggles)
            store.setAccessNow(AccessConfig(guardedApps = emptySet()))
        }
        val scenario = ActivityScenario.launch<LiteActivity>(Intent(app, LiteActivity::class.java).apply(extra))
        scenario.onActivity {
            activity = it
            // Reflection on the private field "webView": renaming that field makes every test fail
            // here.
            web = it.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(it) as WebView
        }
        return scenario
    }

    /** DataStore corre las ediciones en el hilo principal: se espera dejando correr su looper. */
    private fun stored(until: (Settings) -> Boolean): Settings {
        // waitUntil polls for up to 5000 ms and lets the main looper run between polls, which is
        // where DataStore applies the edit.
        compose.waitUntil(5_000) { runBlocking { until(store.settings.first()) } }
        return runBlocking { store.settings.first() }
    }

    /** Deja pasar [seconds] ticks del vigilante, con tiempo real para que lleguen los datos del store. */
    private fun ticks(seconds: Int) = repeat(seconds) {
        // The sleep gives background store reads real time to finish. idleMainLooper then advances
        // the paused clock by one second, so each loop is one watcher tick: ticks(3) is about 300
        // ms real and 3 s simulated.
        Thread.sleep(100)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test fun loadsHomeForStoredTogglesAndInjectsTheFilters() {
        launch(LiteToggles(followingOnly = false))
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        // The shadow WebView loads nothing, so onPageFinished is called by hand to make the
        // activity inject its script.
        shadowOf(web).webViewClient.onPageFinished(web, home)
        // The injected script must end with the toggles JSON followed by ");".
        assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith("${LiteToggles(followingOnly = false).toJson()});"))
    }

    @Test fun routesEachNavigation() {
        launch()
        val client = shadowOf(web).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        // false means the WebView loads a post page itself.
        assertFalse(open("$home" + "p/abc/"))
        // The explore page is intercepted (true), and the activity loads explore/search/ in its
        // place.
        assertTrue(open("$home" + "explore/"))
        assertEquals("$home" + "explore/search/", shadowOf(web).lastLoadedUrl)
        // An outside link is handed to another activity, with the URL as the intent's data.
        assertTrue(open("https://example.com/a"))
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).nextStartedActivity.data)
        // The intent: scheme is consumed (true), but no activity is started for it.
        assertTrue(open("intent://x#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun filtersSheetStoresTogglesAndReloadsHome() {
        launch()
        compose.onNodeWithText("Filtros").performClick()
        // followingOnly defaults to true, so this tap turns it off; "Listo" closes the sheet and
        // saves.
        compose.onNodeWithText("Solo cuentas que sigo").performClick()
        compose.onNodeWithText("Listo").performClick()
        compose.waitForIdle()
        // stored waits until the write lands, then the whole toggles object must equal defaults
        // with only followingOnly flipped.
        assertEquals(LiteToggles(followingOnly = false), stored { !it.lite.followingOnly }.lite)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test fun hiddenItemsAreCountedIntoTheStore() {
        launch()
        val today = LocalDate.now().toString()
        val before = runBlocking { store.settings.first().liteHistory }
        // The bridge is the object the activity registered as the JavaScript interface
        // "NorvoriaLite"; calling hidden here stands for reports from engine.js.
        val bridge = shadowOf(web).getJavascriptInterface("NorvoriaLite") as LiteActivity.Bridge
        // Three reasons, but only two are known categories, so the label shows 2 hidden, 1 of them
        // an ad, and "otra" is not counted.
        listOf("publicidad", "no-seguido", "otra").forEach(bridge::hidden)
        compose.onNodeWithText("2 ocultos · 1 anuncio").assertExists()
        // The all-time total must rise by exactly 2, and each known category must rise by 1 on
        // today's date.
        val after = stored { it.liteHistory.allTime == before.allTime + 2 }.liteHistory
        assertEquals(before.countOn(today, LiteStats.ADS) + 1, after.countOn(today, LiteStats.ADS))
        assertEquals(before.countOn(today, LiteStats.UNFOLLOWED) + 1, after.countOn(today, LiteStats.UNFOLLOWED))
        // started marks a new page, which resets the on-screen count.
        bridge.started()
        compose.onNodeWithText("Nada oculto aquí").assertExists()
    }

    @Test fun reloadHomeAndBack() {
        launch { putExtra(LiteActivity.EXTRA_FROM_REDIRECT, true) }
        compose.onNodeWithText("Recargar").performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A post page is loaded first, so the home button has somewhere to leave from.
        web.loadUrl("$home" + "p/abc/")
        compose.onNodeWithContentDescription("Instagram, ir al inicio").performClick()
        // The home button loads the router's home for the default toggles, not the bare origin.
        assertEquals(LiteRouter.home(LiteToggles()), shadowOf(web).lastLoadedUrl)

        // While the WebView has history, back goes back inside it.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        // With no history left, back starts the HOME launcher and finishes the activity.
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Intent.CATEGORY_HOME in shadowOf(activity).nextStartedActivity.categories)
        assertTrue(activity.isFinishing)
    }

    @Test fun closedEntranceSendsToTheGate() {
        launch()
        // The first ticks let the activity settle with the open config before the entrance is
        // closed.
        ticks(3)
        // Guarding Instagram with the night rule off closes the entrance; the next ticks let the
        // watcher notice.
        runBlocking { store.setAccessNow(AccessConfig(guardedApps = setOf("instagram"), nightEnabled = false)) }
        ticks(3)
        // Robolectric devuelve primero el último arrancado: el gate en modo check-in, antes el HOME.
        val gate = shadowOf(activity).nextStartedActivity
        assertEquals(GateActivity::class.java.name, gate.component?.className)
        // The gate is opened in check-in mode, and a toast explains the exit.
        assertTrue(gate.getBooleanExtra("check_in", false))
        assertTrue(Intent.CATEGORY_HOME in shadowOf(activity).nextStartedActivity.categories)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    /**
     * Main-frame GET with a user gesture and no headers, like an ordinary tap on a link.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
