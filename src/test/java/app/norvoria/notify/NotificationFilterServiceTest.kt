/*
 * Drives NotificationFilterService under Robolectric. The store is put in filtering mode, the
 * listener is connected and its settings are awaited, then three notifications are posted. The
 * test checks that only the live-broadcast one from Instagram is cancelled and that the
 * notification history grows by exactly one.
 */
package app.norvoria.notify

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import app.norvoria.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationFilterServiceTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(context)

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms each time (about 3 s), then
     * fails.
     */
    private fun until(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("nothing happened")
    }

    private fun removed() = runBlocking { store.settings.first().notificationHistory.allTime }

    /**
     * The id is the text length (25, 28 and 19 here), so the two Instagram notifications get
     * different keys even though they share a package.
     */
    private fun posted(pkg: String, text: String) = StatusBarNotification(
        pkg, pkg, text.length, null, Process.myUid(), 0,
        Notification.Builder(context, "any").setContentTitle("Ana").setContentText(text).build(),
        Process.myUserHandle(), null, 0L,
    )

    @Test
    fun matchingNotificationIsCancelledAndCounted() {
        runBlocking {
            // Inspect mode off and resumed: the state in which the test expects the service to
            // cancel, not just watch.
            store.setInspectMode(false)
            store.resume()
        }
        val before = removed()
        val controller = Robolectric.buildService(NotificationFilterService::class.java).create()
        val service = controller.get()
        service.onListenerConnected()
        // Settings load asynchronously; notifications posted before this would find no settings.
        until { service.settings != null }

        val live = posted("com.instagram.android", "Ana está EN DIRECTO ahora")
        val chat = posted("com.instagram.android", "Ana te ha enviado un mensaje")
        val other = posted("com.example.other", "Ana está en directo")
        listOf(live, chat, other).forEach {
            // Each notification is added to the shadow's active list first, so a cancel has
            // something to remove.
            shadowOf(service).addActiveNotification(it)
            service.onNotificationPosted(it)
        }
        // "EN DIRECTO" matches despite its case, while the same phrase from another package is
        // kept.
        assertEquals(listOf(chat.key, other.key), service.activeNotifications.map { it.key })
        // The history write is asynchronous, so the count is polled.
        until { removed() == before + 1 }
        controller.destroy()
    }
}
