package app.norvoria.core

/**
 * Evita que un mismo evento se reporte dos o más veces seguidas.
 *
 * Deja pasar el primero y descarta los repetidos durante una ventana breve.
 *
 * Es pura matemática sobre tiempo (milisegundos) — sin Android — así que se prueba directo.
 * El tiempo se PASA desde fuera ([nowMs]) en vez de leerse solo, por eso no necesita el reloj
 * real.
 */
class Debouncer(
    /** Ventana en milisegundos durante la cual se ignoran repetidos (por defecto 800 ms). */
    val windowMs: Long = DEFAULT_WINDOW_MS
) {
    init {
        // A window of 0 lets every event through.
        require(windowMs >= 0) { "windowMs no puede ser negativo" }
    }

    private var lastFiredAt: Long? = null

    /**
     * ¿Toca reportar este evento?
     *
     * Devuelve true si ya pasó suficiente tiempo desde el último reporte.
     */
    fun isReady(nowMs: Long): Boolean {
        val last = lastFiredAt ?: return true
        if (nowMs < last) return true // el reloj retrocedió; por seguridad reportamos.
        // The window counts from the last report, so dropped repeats don't extend it; with 800 ms
        // and a report at 1000, 1799 is ignored and 1800 passes.
        return nowMs - last >= windowMs
    }

    /** Anota que acabamos de reportar, para que arranque la ventana de espera. */
    fun mark(nowMs: Long) {
        lastFiredAt = nowMs
    }

    /**
     * Intentar reportar de una sola vez: devuelve true (y anota) si toca reportar,
     * false si hay que ignorar este evento.
     */
    fun tryFire(nowMs: Long): Boolean {
        if (!isReady(nowMs)) return false
        mark(nowMs)
        return true
    }

    /** Olvida el último reporte. */
    fun reset() {
        lastFiredAt = null
    }

    companion object {
        const val DEFAULT_WINDOW_MS = 800L
    }
}
