/*
 * Exercises SettingsStore through its suspend calls and reads back the first value of its settings
 * flow. The tests cover an entry with its reason and check-in, access changes that tighten at once
 * but loosen only from the next day, a limit of two pauses per day, and step counting that saves
 * every fifty steps and carries across sensor resets.
 */
package app.norvoria.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.core.AccessConfig
import app.norvoria.core.Entry
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The store is one per process, so each test works on its own app key or date. */
@RunWith(AndroidJUnit4::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())
    /**
     * Blocks until the flow emits, so each read sees the writes made before it.
     */
    private fun settings() = runBlocking { store.settings.first() }

    @Test fun enteredEntryComesBackWithItsTimeAndAnswer() = runBlocking {
        store.setAccessNow(AccessConfig(guardedApps = setOf("entered"), dailyEntries = 1))
        val now = LocalDateTime.of(2030, 3, 4, 13, 5)
        // The tab and newline in the reason come back as single spaces.
        assertTrue(store.enter("entered", "ver\tlo de\nAna", 1_000L, now))
        val entry = settings().entries.single { it.appKey == "entered" }
        // 785 is the entry time in minutes after midnight: 13 × 60 + 5.
        assertEquals(Entry("2030-03-04", 785, "entered", "ver lo de Ana"), entry)
        assertEquals("13:05", entry.timeLabel)
        // The one daily entry is spent once its session is over.
        assertFalse(store.enter("entered", "otra vez por favor", 1_000L + 6 * 60_000L, now))
        store.answerCheckIn(entry, kept = true)
        assertEquals(true, settings().entries.single { it.appKey == "entered" }.kept)
    }

    @Test fun stricterAccessAppliesNowLooserWaitsForTomorrow() = runBlocking {
        val today = LocalDate.of(2030, 5, 6)
        store.setAccessNow(AccessConfig(dailyEntries = 3))
        // Lowering the daily entries applies on the same day and leaves nothing pending.
        store.setAccess(AccessConfig(dailyEntries = 1), today)
        assertEquals(1, settings().effectiveAccess(today).dailyEntries)
        assertNull(settings().pendingAccess)
        // This change is mixed: today keeps 1 entry but already uses sessionMinutes 2, while the 5
        // entries take effect only from the next day.
        store.setAccess(AccessConfig(dailyEntries = 5, sessionMinutes = 2), today)
        val s = settings()
        assertEquals(AccessConfig(dailyEntries = 1, sessionMinutes = 2), s.effectiveAccess(today))
        assertEquals(5, s.effectiveAccess(today.plusDays(1)).dailyEntries)
        // Dropping the pending change keeps tomorrow at the stricter 1 entry.
        store.cancelPendingAccess(today)
        assertEquals(1, settings().effectiveAccess(today.plusDays(1)).dailyEntries)
    }

    @Test fun twoPausesADay() = runBlocking {
        // With the night window off, the noon pauses are not blocked by it.
        store.setAccessNow(AccessConfig(nightEnabled = false))
        val now = LocalDateTime.of(2030, 7, 8, 12, 0)
        assertTrue(store.pause(0L, now))
        assertTrue(store.pause(0L, now))
        // The third pause on the same day is refused; the count is kept per day.
        assertFalse(store.pause(0L, now))
        assertEquals(2, settings().pausesOn("2030-07-08"))
        // A new day starts a new count.
        assertTrue(store.pause(0L, now.plusDays(1)))
    }

    @Test fun stepsAreWrittenEveryFiftyAndSurviveASensorReboot() = runBlocking {
        val day = LocalDate.of(2030, 9, 10)
        store.recordSteps(1_000, day)
        store.recordSteps(1_049, day)
        // 1049 is only 49 steps past the baseline of 1000, so nothing is written yet.
        assertEquals(0, settings().stepsOn(day))
        store.recordSteps(1_050, day)
        assertEquals(50, settings().stepsOn(day))
        // A reading below the last one is treated as a reset. Here 100 more steps after it bring
        // the total to 50 + 100 = 150.
        store.recordSteps(20, day) // the sensor restarted at 0
        store.recordSteps(120, day)
        assertEquals(150, settings().stepsOn(day))
    }
}
