/*
 * Drives NorvoriaService as an accessibility service under Robolectric. resetStore puts shared
 * settings back to defaults, and connect builds the service and calls its protected
 * onServiceConnected. connect also shows a node tree as the active window, and eventsUntil keeps
 * firing window events until an effect appears. Effects are read back as global actions, toasts,
 * started activities, overlay windows, log lines and store counters. Settings load asynchronously,
 * so every check waits through until instead of asserting right after an event. running keeps the
 * controller so stop destroys the service after each test.
 */
package app.norvoria.service

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import app.norvoria.core.AccessConfig
import app.norvoria.core.Coach
import app.norvoria.data.SettingsStore
import app.norvoria.gate.GateActivity
import app.norvoria.lite.LiteActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class NorvoriaServiceTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(context)
    private val instagram = "com.instagram.android"

    @Before
    fun resetStore() = runBlocking {
        store.setInspectMode(false)
        store.setRedirectToLite(false)
        store.setAccessNow(AccessConfig())
        store.endSession("instagram")
        store.setCoach(Coach())
    }

    private var running: ServiceController<NorvoriaService>? = null

    @After
    fun stop() {
        running?.destroy()
    }

    /** Starts the service, connects it as the system does, and shows [root] as the active window. */
    private fun connect(root: AccessibilityNodeInfo): NorvoriaService {
        val service = Robolectric.buildService(NorvoriaService::class.java).create().also { running = it }.get()
        // onServiceConnected is protected, so it is invoked by reflection, as the system would
        // call it.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").let {
            it.isAccessible = true
            it.invoke(service)
        }
        // Every rule check reads this tree as the window the user is looking at.
        shadowOf(service).setRootInActiveWindow(root)
        return service
    }

    private fun node(pkg: String, viewId: String? = null, desc: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            viewIdResourceName = viewId
            contentDescription = desc
            // Visible to the user, because the engine ignores invisible nodes; children are
            // attached through the shadow.
            isVisibleToUser = true
            children.forEach { shadowOf(this).addChild(it) }
        }

    /** Feeds window events until [done] holds; the first ones arrive before the settings load. */
    private fun NorvoriaService.eventsUntil(pkg: String, done: () -> Boolean) = until {
        // Window-state events are repeated because those sent before the settings load have no
        // effect.
        onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private fun until(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("nothing happened")
    }

    /**
     * Total blocks ever recorded; tests compare it before and after.
     */
    private fun blocks() = runBlocking { store.settings.first().history.allTime }

    @Test
    fun guardedAppWithoutSessionOpensTheGate() {
        // With the reset access config and no session, the guarded YouTube window opens the gate
        // for "youtube".
        val service = connect(node("com.google.android.youtube"))
        val app = shadowOf(context as Application)
        service.eventsUntil("com.google.android.youtube") { app.peekNextStartedActivity() != null }
        val started = app.nextStartedActivity
        assertEquals(GateActivity::class.java.name, started.component?.className)
        assertEquals("youtube", started.getStringExtra(GateActivity.EXTRA_APP))
    }

    @Test
    fun reelsScreenGoesBackWithToastAndRecordsBlock() {
        // A 10-minute session keeps the gate away, so the screen rules are what act.
        runBlocking { store.grantSession("instagram", 10) }
        val before = blocks()
        // The clips viewer pager id under Instagram's package is the Reels screen: back, a toast
        // and one recorded block.
        val service = connect(node(instagram, children = arrayOf(node(instagram, "$instagram:id/clips_viewer_view_pager"))))
        service.eventsUntil(instagram) { shadowOf(service).globalActionsPerformed.isNotEmpty() }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals("Norvoria frenó: Reels", ShadowToast.getTextOfLatestToast())
        until { blocks() == before + 1 }
    }

    @Test
    fun homeFeedClicksOverToSearch() {
        runBlocking { store.grantSession("instagram", 10) }
        var clicked = -1
        val search = node(instagram, "$instagram:id/search_tab")
        // The listener records the action and reports it as performed.
        shadowOf(search).setOnPerformActionListener { action, _ -> clicked = action; true }
        // The home-feed rule needs the feed tab to be the selected one.
        val feedTab = node(instagram, "$instagram:id/feed_tab").apply { isSelected = true }
        val service = connect(node(instagram, children = arrayOf(feedTab, search)))
        service.eventsUntil(instagram) { clicked != -1 }
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, clicked)
        assertEquals("Feed oculto: el feed de inicio", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hiddenTabIsCovered() {
        runBlocking { store.grantSession("instagram", 10) }
        // Tab bounds 0,1800 to 200,1900 become an overlay 200 wide and 100 high at x 0, y 1800.
        val tab = node(instagram, "$instagram:id/clips_tab").apply { setBoundsInScreen(Rect(0, 1800, 200, 1900)) }
        val service = connect(node(instagram, children = arrayOf(tab)))
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        service.eventsUntil(instagram) {
            // Advances the clock 100 ms per poll so a delayed overlay can be added.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            windows.views.isNotEmpty()
        }
        val params = windows.views.single().layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(200, 100, 0, 1800), listOf(params.width, params.height, params.x, params.y))
    }

    @Test
    fun redirectOpensLite() {
        runBlocking {
            store.grantSession("instagram", 10)
            // With the redirect on, Instagram is replaced by LiteActivity flagged as coming from a
            // redirect.
            store.setRedirectToLite(true)
        }
        val service = connect(node(instagram))
        val app = shadowOf(context as Application)
        service.eventsUntil(instagram) { app.peekNextStartedActivity() != null }
        val started = app.nextStartedActivity
        assertEquals(LiteActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("from_redirect", false))
    }

    @Test
    fun inspectModeDumpsTheTree() {
        runBlocking {
            store.grantSession("instagram", 10)
            // Inspect mode logs the tree under "NorvoriaInspect", including view ids and
            // descriptions, and takes no action.
            store.setInspectMode(true)
        }
        val service = connect(node(instagram, children = arrayOf(node(instagram, "$instagram:id/feed_tab", "Inicio"))))
        service.eventsUntil(instagram) { ShadowLog.getLogsForTag("NorvoriaInspect").isNotEmpty() }
        assertTrue(ShadowLog.getLogsForTag("NorvoriaInspect").any { "feed_tab" in it.msg && "Inicio" in it.msg })
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
    }

    @Test
    fun endedSessionSendsHomeAndAsksForCheckIn() {
        // A two-minute session with 1.5 s left.
        runBlocking { store.grantSession("youtube", 2, System.currentTimeMillis() - 118_500) }
        val service = connect(node("com.google.android.youtube"))
        until {
            // 100 ms per poll: the 1.5 s left (120,000 − 118,500 ms) runs out in simulated time
            // after about 15 polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(service).globalActionsPerformed.isNotEmpty()
        }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertEquals("Tu tiempo en YouTube se ha acabado", ShadowToast.getTextOfLatestToast())
        // After HOME, the gate is opened for "youtube" to ask for a check-in.
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals("youtube", started.getStringExtra(GateActivity.EXTRA_APP))
    }

    @Test
    fun driftingAwayFromTheReasonNudgesThenEndsTheSession() {
        val reason = "buscar recetas de cocina"
        runBlocking {
            // Five daily entries with the night rule off, so enter succeeds and starts a session
            // with this reason.
            store.setAccessNow(AccessConfig(dailyEntries = 5, nightEnabled = false))
            assertTrue(store.enter("instagram", reason))
        }
        // On-screen text with nothing to do with the stated reason.
        val root = node(instagram, children = arrayOf(node(instagram).apply { text = "Reels para ti" }))
        val service = connect(root)
        until {
            // 4 simulated seconds per poll: a nudge toast comes first, and later the session ends
            // with HOME, a toast, the gate and the session removed from the store.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            shadowOf(service).globalActionsPerformed.isNotEmpty()
        }
        assertTrue(ShadowToast.showedToast("¿Sigues con esto? Entraste para: $reason"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertEquals("Te has alejado de lo que venías a hacer. Sesión terminada.", ShadowToast.getTextOfLatestToast())
        val app = shadowOf(context as Application)
        until { app.peekNextStartedActivity() != null }
        assertEquals("instagram", app.nextStartedActivity.getStringExtra(GateActivity.EXTRA_APP))
        assertNull(runBlocking { store.settings.first().sessions["instagram"] })
    }

    @Test
    fun stepCounterReadingsReachTheStore() {
        // Step-counter data needs ACTIVITY_RECOGNITION on recent Android versions.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        // Earning by steps makes the service listen to the step counter.
        runBlocking { store.setCoach(Coach(earnBySteps = true)) }
        connect(node(instagram))
        fun steps() = runBlocking { store.settings.first().stepDay }
        until { sensors.listeners.isNotEmpty() }
        // The first reading of 1000 sets today's baseline; 1060 then gives 60 steps, the
        // difference from that baseline.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(1_000f)).build())
        until { steps()?.date == LocalDate.now().toString() }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(1_060f)).build())
        until { steps()?.steps == 60 }
    }
}
