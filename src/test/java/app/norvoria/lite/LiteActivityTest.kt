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
import kotlinx.coroutines.withTimeout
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

    @get:Rule val compose = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(app)
    private val home = "${LiteRouter.ORIGIN}/"
    private lateinit var activity: LiteActivity
    private lateinit var web: WebView

    /** Arranca Lite como lo hace Android, con [toggles] guardados e Instagram sin vigilar. */
    private fun launch(toggles: LiteToggles = LiteToggles(), extra: Intent.() -> Unit = {}): ActivityScenario<LiteActivity> {
        runBlocking {
            store.setLiteToggles(toggles)
            store.setAccessNow(AccessConfig(guardedApps = emptySet()))
        }
        val scenario = ActivityScenario.launch<LiteActivity>(Intent(app, LiteActivity::class.java).apply(extra))
        scenario.onActivity {
            activity = it
            web = it.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(it) as WebView
        }
        return scenario
    }

    private fun <T> stored(until: (Settings) -> Boolean, read: (Settings) -> T): T =
        runBlocking { withTimeout(5_000) { read(store.settings.first(until)) } }

    @Test fun loadsHomeForStoredTogglesAndInjectsTheFilters() {
        launch(LiteToggles(followingOnly = false))
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith("${LiteToggles(followingOnly = false).toJson()});"))
    }

    @Test fun routesEachNavigation() {
        launch()
        val client = shadowOf(web).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        assertFalse(open("$home" + "p/abc/"))
        assertTrue(open("$home" + "explore/"))
        assertEquals("$home" + "explore/search/", shadowOf(web).lastLoadedUrl)
        assertTrue(open("https://example.com/a"))
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(open("intent://x#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun filtersSheetStoresTogglesAndReloadsHome() {
        launch()
        compose.onNodeWithText("Filtros").performClick()
        compose.onNodeWithText("Solo cuentas que sigo").performClick()
        compose.onNodeWithText("Listo").performClick()
        assertEquals(LiteToggles(followingOnly = false), stored({ !it.lite.followingOnly }) { it.lite })
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test fun hiddenItemsAreCountedIntoTheStore() {
        launch()
        val today = LocalDate.now().toString()
        val before = stored({ true }) { it.liteHistory }
        val bridge = shadowOf(web).getJavascriptInterface("NorvoriaLite") as LiteActivity.Bridge
        listOf("publicidad", "no-seguido", "otra").forEach(bridge::hidden)
        compose.onNodeWithText("2 ocultos · 1 anuncio").assertExists()
        val after = stored({ it.liteHistory.allTime == before.allTime + 2 }) { it.liteHistory }
        assertEquals(before.countOn(today, LiteStats.ADS) + 1, after.countOn(today, LiteStats.ADS))
        assertEquals(before.countOn(today, LiteStats.UNFOLLOWED) + 1, after.countOn(today, LiteStats.UNFOLLOWED))
        bridge.started()
        compose.onNodeWithText("Nada oculto aquí").assertExists()
    }

    @Test fun reloadHomeAndBack() {
        launch { putExtra(LiteActivity.EXTRA_FROM_REDIRECT, true) }
        compose.onNodeWithText("Recargar").performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        web.loadUrl("$home" + "p/abc/")
        compose.onNodeWithContentDescription("Instagram, ir al inicio").performClick()
        assertEquals(LiteRouter.home(LiteToggles()), shadowOf(web).lastLoadedUrl)

        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Intent.CATEGORY_HOME in shadowOf(activity).nextStartedActivity.categories)
        assertTrue(activity.isFinishing)
    }

    @Test fun closedEntranceSendsToTheGate() {
        launch()
        ShadowLooper.idleMainLooper(1_500, TimeUnit.MILLISECONDS)
        runBlocking { store.setAccessNow(AccessConfig(guardedApps = setOf("instagram"), nightEnabled = false)) }
        var started: Intent? = null
        repeat(10) {
            if (started == null) {
                ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
                started = shadowOf(activity).nextStartedActivity
            }
        }
        assertTrue(Intent.CATEGORY_HOME in started!!.categories)
        val gate = shadowOf(activity).nextStartedActivity
        assertEquals(GateActivity::class.java.name, gate.component?.className)
        assertTrue(gate.getBooleanExtra("check_in", false))
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
