/*
 * Tests FutureSelfActivity's note and voice screen through Compose. Editing is only allowed in a
 * morning window, so each test first moves the default time zone so local time reads a chosen
 * hour: 9 to edit, 20 to be locked out. Results are checked in the store's futureText and
 * futureVoiceAt and in FutureSelf's voice and draft files. restoreZone puts the real zone back
 * after each test.
 */
package app.norvoria.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.data.FutureSelf
import app.norvoria.data.SettingsStore
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FutureSelfTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(app)
    /**
     * Captured when the test is constructed so restoreZone can reset it.
     */
    private val zone = TimeZone.getDefault()
    /**
     * The record button is the clickable node with neither text nor editable text, that is, the
     * icon-only one.
     */
    private val recordButton = hasClickAction() and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** Moves the clock's zone so the local time reads [hour]; the edit window hangs on it. */
    private fun open(hour: Int): ActivityScenario<FutureSelfActivity> {
        // Offset from UTC that makes the local hour equal hour, kept in −12..11. With UTC at 15
        // and hour 9: floorMod(9 − 15 + 12, 24) = 6, and 6 − 12 = −6, so UTC−6 reads 9.
        val shift = Math.floorMod(hour - LocalTime.now(ZoneOffset.UTC).hour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(shift)))
        return ActivityScenario.launch(FutureSelfActivity::class.java)
    }

    private fun settings() = runBlocking { store.settings.first() }
    private fun tap(node: SemanticsMatcher) = rule.onNode(node).performScrollTo().performClick()

    @Test fun writesANoteAndSaves() {
        // Clears the note and marks no voice, so the save below is the only change.
        runBlocking { store.setFutureSelf("", 0) }
        open(9)
        // Leading and trailing spaces are trimmed on save, giving "Duerme ya".
        rule.onNode(hasSetTextAction()).performTextReplacement("  Duerme ya ")
        rule.onNodeWithText("Guardar").performClick()
        rule.waitUntil(5_000) { settings().futureText == "Duerme ya" }
        // No recording was made, so the voice time stays 0.
        assertEquals(0L, settings().futureVoiceAt)
    }

    @Test fun recordingAsksForTheMicFirst() {
        val scenario = open(9)
        // Without the permission, the first tap requests RECORD_AUDIO and stays idle.
        tap(recordButton)
        rule.onNodeWithText("Toca para grabar").assertExists()
        scenario.onActivity {
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the permission is granted, a tap starts recording at 0 s and the next tap stops it.
        tap(recordButton)
        rule.onNodeWithText("Grabando · 0 s").assertExists()
        tap(recordButton)
        rule.onNodeWithText("Grabando", substring = true).assertDoesNotExist()
    }

    @Test fun aNewTakeSurvivesASecondSave() {
        // The saved voice is deleted first, so its existence at the end proves the new take was
        // kept.
        FutureSelf.voiceFile(app).delete()
        runBlocking { store.setFutureSelf("", 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open(9)
        tap(recordButton)
        FutureSelf.draftFile(app).writeBytes(ByteArray(8)) // the shadow recorder writes nothing
        tap(recordButton)
        rule.onNodeWithText("Guardar").performClick()
        // The first save stores the take and sets a nonzero voice time.
        rule.waitUntil(5_000) { settings().futureVoiceAt > 0 }
        rule.onNode(hasSetTextAction()).performTextReplacement("Otra vez")
        // A second, text-only save must keep both the voice time and the file.
        rule.onNodeWithText("Guardar").performClick()
        rule.waitUntil(5_000) { settings().futureText == "Otra vez" }
        assertTrue(settings().futureVoiceAt > 0)
        assertTrue(FutureSelf.voiceFile(app).exists())
    }

    @Test fun savedVoicePlaysThenDeleteAndSaveClearsIt() {
        val voice = FutureSelf.voiceFile(app).apply { writeBytes(ByteArray(8)) }
        // A 60,000 ms duration lets the media player shadow prepare and play this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // A nonzero voice time tells the screen a voice note is saved.
        runBlocking { store.setFutureSelf("", 123L) }
        open(9)
        rule.onNodeWithText("Ya tienes una nota de voz").assertExists()
        // Playing switches the button to "Parar".
        tap(hasText("Escuchar"))
        rule.onNodeWithText("Parar").assertExists()
        // Deleting and then saving clears the voice time and removes the file.
        tap(hasText("Borrar voz"))
        rule.onNodeWithText("Guardar").performClick()
        rule.waitUntil(5_000) { settings().futureVoiceAt == 0L }
        assertFalse(voice.exists())
    }

    @Test fun outsideTheMorningWindowNothingCanChange() {
        FutureSelf.voiceFile(app).writeBytes(ByteArray(8))
        runBlocking { store.setFutureSelf("Hola", 123L) }
        // At 20:00, outside the window, the record button is disabled, there is no delete,
        // "Volver" closes the screen and the saved voice time is untouched.
        val scenario = open(20)
        rule.onNode(recordButton).assertIsNotEnabled()
        rule.onNodeWithText("Borrar voz").assertDoesNotExist()
        rule.onNodeWithText("Volver").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertEquals(123L, settings().futureVoiceAt)
    }
}
