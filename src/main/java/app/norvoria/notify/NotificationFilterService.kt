package app.norvoria.notify

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

import app.norvoria.core.Settings
import app.norvoria.data.SettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Quita las notificaciones de las categorías conocidas y anota cada una que elimina.
 *
 * En modo de revisión no quita nada: solo registra en el log cada notificación de las apps vigiladas.
 */
class NotificationFilterService : NotificationListenerService() {

    private var scope: CoroutineScope? = null

    @Volatile
    internal var settings: Settings? = null
    private lateinit var store: SettingsStore
    private var rules: NotificationRules = NotificationRules.EMPTY

    override fun onListenerConnected() {
        super.onListenerConnected()
        store = SettingsStore(this)
        // Las reglas se leen una sola vez al conectar.
        rules = NotificationRulesRepository.get(this)

        // Cancelling the old scope keeps a reconnect from leaving two collectors running.
        scope?.cancel()
        val newScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        newScope.launch {
            var first = true
            store.settings.collect { current ->
                settings = current
                // Existing notifications are swept once per connection, only after settings is
                // set, because handle() ignores everything while it is null. If reading
                // activeNotifications fails, the sweep is skipped.
                if (first) {
                    first = false
                    // Con los primeros ajustes se procesan también las notificaciones que ya estaban
                    // visibles al conectar el servicio.
                    runCatching { activeNotifications }.getOrNull()?.forEach { handle(it) }
                }
            }
        }
        scope = newScope
        Log.i(TAG, "Filtro de notificaciones conectado: ${rules.categories.size} categorías, ${rules.packages.size} apps")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        handle(sbn)
    }

    internal fun handle(sbn: StatusBarNotification) {
        // Notifications arriving before the first settings are left alone, not removed.
        val current = settings ?: return
        val pkg = sbn.packageName
        if (pkg !in rules.packages) return

        // Las notificaciones persistentes no se tocan.
        if (sbn.isOngoing) return
        val notification = sbn.notification ?: return
        val texts = textsOf(notification)

        // Modo de revisión: solo se registra la notificación, sin quitarla.
        if (current.inspectMode) {
            // The logged text is cut to 80 characters.
            Log.i(
                INSPECT_TAG,
                "notif $pkg canal=${notification.channelId} texto=\"${texts.joinToString(" | ").take(80)}\"",
            )
            return
        }

        // This pause check comes after the inspect branch, so inspect mode keeps logging during a
        // pause.
        if (current.isPaused(System.currentTimeMillis())) return

        val category = rules.match(pkg, notification.channelId, texts, current.disabledNotificationCategories) ?: return
        try {
            cancelNotification(sbn.key)
        } catch (e: SecurityException) {
            Log.w(TAG, "No se pudo quitar la notificación", e)
            // A notification that could not be removed is not counted.
            return
        }
        // With no scope (disconnected), the removal is not recorded.
        scope?.launch { store.recordNotificationRemoved(category.id) }
    }

    /** Todos los textos que el sistema entrega de una notificación, en su forma cruda. */
    private fun textsOf(notification: Notification): List<CharSequence> {
        val extras = notification.extras ?: return emptyList()
        val texts = mutableListOf<CharSequence>()
        extras.getCharSequence(Notification.EXTRA_TITLE)?.let(texts::add)
        extras.getCharSequence(Notification.EXTRA_TEXT)?.let(texts::add)
        extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.let(texts::add)
        extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.let(texts::add)
        // Null lines are skipped, so the list never holds nulls.
        extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { line ->
            line?.let(texts::add)
        }
        return texts
    }

    override fun onListenerDisconnected() {
        scope?.cancel()
        scope = null
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        scope?.cancel()
        scope = null
        super.onDestroy()
    }

    private companion object {
        const val TAG = "Norvoria"
        const val INSPECT_TAG = "NorvoriaInspect"
    }
}
