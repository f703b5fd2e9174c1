package app.norvoria.core

import java.time.LocalDate
import kotlin.math.min

/**
 * Política de acceso: decide qué pasa al abrir una app vigilada, qué sesiones siguen vivas,
 * qué avisos quedan pendientes y cómo se aplica un cambio de la propia configuración.
 */
object AccessPolicy {

    const val MIN_REASON_LETTERS = 8
    const val MAX_PAUSES_PER_DAY = 2

    /** Resuelve la entrada a una app vigilada. */
    fun entrance(
        settings: Settings,
        appKey: String,
        nowMs: Long,
        today: LocalDate,
        hour: Int,
    ): Entrance {
        val access = settings.effectiveAccess(today)
        if (!access.isGuarded(appKey)) return Entrance.Free
        // Sesión viva: no se vuelve a preguntar.
        if (settings.sessionRemainingMs(appKey, nowMs) > 0) return Entrance.Free
        if (access.isNight(hour)) return Entrance.Night(access.nightEndHour)
        val used = settings.entriesOn(today.toString())
        // Example: 3 daily entries, 1 bonus and 2 used give Ask(2, 4, minutes).
        val budget = access.dailyEntries + settings.bonusEntries(today)
        // With 0 daily entries and no bonus, every entry is Spent(0).
        if (used >= budget) return Entrance.Spent(budget)
        return Entrance.Ask(budget - used, budget, access.sessionMinutes)
    }

    /** ¿La sesión de esta app existió y ya se ha gastado? */
    fun sessionEnded(settings: Settings, appKey: String, nowMs: Long): Boolean {
        val until = settings.sessions[appKey] ?: return false
        // A missing key or a non-positive end means no session ever started, so it does not count
        // as ended.
        return until > 0 && settings.sessionRemainingMs(appKey, nowMs) == 0L
    }

    /** ¿Es este Entry el último de su app y su sesión sigue viva? */
    fun isRunning(settings: Settings, entry: Entry, nowMs: Long): Boolean {
        if (settings.sessionRemainingMs(entry.appKey, nowMs) <= 0) return false
        // Only the latest entry of an app can be running. Older ones count as closed even while
        // the session lives.
        val current = settings.entries.lastOrNull { it.appKey == entry.appKey }
        return current != null && current.sameAs(entry)
    }

    /** Avisos pendientes de entregar: del día, sin respuesta y ya cerrados. */
    fun pendingCheckIns(settings: Settings, nowMs: Long, today: LocalDate): List<Entry> =
        settings.entries.filter {
            // Dates compare as LocalDate strings (yyyy-MM-dd), so entries must store them in that
            // form.
            it.date == today.toString() && it.kept == null && !isRunning(settings, it, nowMs)
        }

    /** ¿El motivo tiene el mínimo de letras? Acentos incluidos. */
    fun isValidReason(reason: String): Boolean =
        reason.count { it.isLetter() } >= MIN_REASON_LETTERS

    /** Pausas del día restantes. */
    fun pausesLeft(settings: Settings, today: LocalDate): Int =
        (MAX_PAUSES_PER_DAY - settings.pausesOn(today.toString())).coerceAtLeast(0)

    /** Pausa posible fuera de la noche y con saldo. */
    fun canPause(settings: Settings, today: LocalDate, hour: Int): Boolean {
        val access = settings.effectiveAccess(today)
        return !access.isNight(hour) && pausesLeft(settings, today) > 0
    }

    /**
     * Aplica un cambio de configuración. Si es igual o más estricto que la actual, se aplica ya.
     * Si no, se aplica ya la parte que endurece y lo pedido queda pendiente para mañana.
     */
    fun edit(settings: Settings, wanted: AccessConfig, today: LocalDate): Edit {
        val current = settings.effectiveAccess(today)
        if (wanted.isAtLeastAsStrictAs(current)) return Edit(current = wanted, pending = null)
        // La ventana nocturna pedida solo se aplica ya si cubre la actual.
        val nightOk = wanted.nightHours().containsAll(current.nightHours())
        // Example: current 3 entries and 5 minutes, wanted 5 and 2. Today gets 3 and 2, and the
        // wanted config waits for tomorrow.
        val pinned = AccessConfig(
            guardedApps = current.guardedApps + wanted.guardedApps,
            dailyEntries = min(current.dailyEntries, wanted.dailyEntries),
            sessionMinutes = min(current.sessionMinutes, wanted.sessionMinutes),
            nightEnabled = if (nightOk) wanted.nightEnabled else current.nightEnabled,
            nightStartHour = if (nightOk) wanted.nightStartHour else current.nightStartHour,
            nightEndHour = if (nightOk) wanted.nightEndHour else current.nightEndHour,
        )
        if (pinned == wanted) return Edit(current = pinned, pending = null)
        return Edit(current = pinned, pending = PendingAccess(wanted, today.plusDays(1).toString()))
    }

    /** [current]: lo que manda hoy; [pending]: lo pedido que se aplica desde mañana, si lo hay. */
    data class Edit(val current: AccessConfig, val pending: PendingAccess?)
}
