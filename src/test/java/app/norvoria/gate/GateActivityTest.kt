/*
 * Drives GateActivity under Robolectric with an empty Compose rule. Each test first seeds the
 * shared store with access settings for one app key and launches the gate by intent. It then works
 * the on-screen text and checks both what is shown and what the store records. Scenarios are
 * collected as they open and closed after each test.
 */
package app.norvoria.gate

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.core.AccessConfig
import app.norvoria.core.Coach
import app.norvoria.data.SettingsStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Each test guards its own app key, so what one test leaves in the shared store gates no other. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GateActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(app)

    /**
     * The last two arguments run from the current hour to the next, with 23 wrapping to 0. That
     * window covers the current time, which is what the night test relies on.
     */
    private fun seed(key: String, entries: Int = 3, night: Boolean = false, coach: Coach = Coach()) = runBlocking {
        val hour = LocalDateTime.now().hour
        store.setAccessNow(AccessConfig(setOf(key), entries, 5, night, hour, (hour + 1) % 24))
        store.setCoach(coach)
    }

    private val opened = mutableListOf<ActivityScenario<GateActivity>>()
    /**
     * Closing every scenario keeps a live activity from one test out of the next.
     */
    @After fun close() = opened.forEach { it.close() }
    private fun open(intent: Intent) = ActivityScenario.launch<GateActivity>(intent).also { opened += it }
    private fun settings() = runBlocking { store.settings.first() }
    /**
     * Each poll drains the main looper, where store writes and finish() land. The wait gives up
     * after 10 seconds.
     */
    private fun waitFor(check: () -> Boolean) =
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); check() }
    /**
     * onActivity runs the block on the main thread before returning, so the flag is set when it is
     * read.
     */
    private fun finished(gate: ActivityScenario<GateActivity>): Boolean {
        var done = false
        gate.onActivity { done = it.isFinishing }
        return done
    }

    @Test fun entersWithALongEnoughReasonAndCloses() {
        seed("ask")
        val gate = open(GateActivity.intent(app, "ask"))
        rule.onNodeWithText("¿Para qué entras?").assertExists()
        // A three-word reason leaves the entry button disabled; the longer reason below enables
        // it.
        rule.onNode(hasSetTextAction()).performTextReplacement("a b c")
        rule.onNodeWithText("Entrar a ask", substring = true).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("ver lo de Ana")
        // The button may lie below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("Entrar a ask", substring = true).performScrollTo().performClick()
        waitFor { finished(gate) }
        val s = settings()
        assertEquals("ver lo de Ana", s.entries.last { it.appKey == "ask" }.reason)
        // Time left on the session shows the entry also started a timed session.
        assertTrue(s.sessionRemainingMs("ask", System.currentTimeMillis()) > 0)
    }

    @Test fun declineRecordsABlockAndGoesHome() {
        seed("nope")
        val gate = open(GateActivity.intent(app, "nope"))
        rule.onNodeWithText("Mejor no").performClick()
        // The key is used by no other test, so the block count for today reaches exactly 1.
        waitFor { settings().history.countOn(LocalDate.now().toString(), "nope") == 1 }
        // Declining launches the home screen.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(finished(gate))
    }

    @Test fun nightOffersNoEntry() {
        seed("owl", night = true)
        open(GateActivity.intent(app, "owl"))
        rule.onNodeWithText("Es hora de dormir.").assertExists()
        rule.onNodeWithText("¿Para qué entras?").assertDoesNotExist()
        rule.onNodeWithText("Volver").assertExists()
    }

    @Test fun spentOffersNoEntry() {
        // Zero daily entries puts the app in its closed state without a reason field.
        seed("spent", entries = 0)
        open(GateActivity.intent(app, "spent"))
        rule.onNodeWithText("spent está cerrada.").assertExists()
        rule.onNodeWithText("¿Para qué entras?").assertDoesNotExist()
    }

    @Test fun breathesBeforeAskingWhenCoachBreathes() {
        seed("air", coach = Coach(breathe = true))
        // With auto-advance off, the breathing step holds until the clock is moved by hand. 11
        // seconds takes it past that step to the question.
        rule.mainClock.autoAdvance = false
        open(GateActivity.intent(app, "air"))
        rule.onNodeWithText("Respira con Apolo", substring = true).assertExists()
        rule.onNodeWithText("¿Para qué entras?").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(11_000)
        rule.onNodeWithText("¿Para qué entras?").assertExists()
    }

    @Test fun checkInAnswersThePendingEntryAndCloses() {
        seed("late")
        // The entry started an hour ago, so its session is long over when the check-in opens.
        runBlocking { store.enter("late", "mirar el horario", System.currentTimeMillis() - 3_600_000) }
        val gate = open(GateActivity.checkIn(app, "late"))
        rule.onNodeWithText("“mirar el horario”").assertExists()
        rule.onNodeWithText("Sí").performScrollTo().performClick()
        rule.mainClock.advanceTimeBy(1_000) // the reply tile's pause before the answer is given
        waitFor { finished(gate) }
        assertEquals(true, settings().entries.last { it.appKey == "late" }.kept)
    }

    @Test fun showsTheSavedFutureSelfNote() {
        seed("note")
        runBlocking { store.setFutureSelf("Mañana me lo agradeces", 0) }
        open(GateActivity.intent(app, "note"))
        rule.onNodeWithText("Tu yo de la mañana").assertExists()
        rule.onNodeWithText("Mañana me lo agradeces", substring = true).assertExists()
        // The note is cleared because the store is shared, so later tests do not show it.
        runBlocking { store.setFutureSelf("", 0) }
    }
}
