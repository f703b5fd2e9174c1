/*
 * Walks the first-run setup in MainActivity from an empty store, tapping one choice on each step.
 * It then waits until the store reports onboarding finished and reads Settings back once. The
 * check covers how the user found the app, the guarded apps (every rule-set app except the first,
 * which was unticked), 4 daily entries and 10-minute sessions. The test relies on the store
 * starting empty, which MainActivityTest's @After restores.
 */
package app.norvoria.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.data.RulesRepository
import app.norvoria.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SetupTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) {
        // onNodeWithText fails unless exactly one node matches, so each label must be unique on
        // its step.
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    @Test
    fun firstRunWalksTheStepsAndStoresTheChoices() {
        rule.onNodeWithText("Norvoria").assertExists()
        tap("Empezar")

        // Picking an answer moves on by itself after a short wait.
        tap("Redes sociales")
        // The second of clock time covers the wait after which the step moves on by itself.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()

        // All rule-set apps start ticked; untick the first one.
        val apps = RulesRepository.get(rule.activity).ruleSet.apps
        rule.onNodeWithText("¿Qué apps vigilamos?").assertExists()
        // With an empty rule set nothing is unticked, and drop(1) then expects an empty guarded
        // set.
        apps.firstOrNull()?.let { tap(it.label) }
        tap("Continuar")

        // One tap of + raises the daily entries to the 4 that the summary line shows.
        tap("+")
        tap("10 min")
        tap("Continuar")

        rule.onNodeWithText("4 al día de 10 min").assertExists()
        tap("Continuar")

        rule.onNodeWithText("Permisos").assertExists()
        tap("Continuar")

        tap("Empezar")
        // Finishing onboarding writes the store asynchronously, so the test polls until onboarded
        // reads true.
        rule.waitUntil(5_000) { runBlocking { SettingsStore(rule.activity).settings.first().onboarded } }
        rule.waitForIdle()
        // onAllNodes with onFirst tolerates the tab title appearing more than once.
        rule.onAllNodesWithText(Tab.TODAY.title).onFirst().assertExists()

        val settings = runBlocking { SettingsStore(rule.activity).settings.first() }
        assertTrue(settings.onboarded)
        assertEquals("Redes sociales", settings.foundVia)
        // The expected keys are every rule-set app's key except the first's.
        assertEquals(apps.drop(1).map { it.key }.toSet(), settings.access.guardedApps)
        assertEquals(4, settings.access.dailyEntries)
        assertEquals(10, settings.access.sessionMinutes)
    }
}
