package ru.telrodex.client

/**
 * Итоги текущего сеанса: длительность, объём трафика с учётом сбросов счётчиков ядра
 * и пиковая скорость приёма.
 */
class SessionTally {

    private var startedMs = 0L
    private var grandTotal = 0L
    private var total = 0L
    private var busiest = 0L

    /** Счётчики ядра обнуляются на рестарте: накопленное переносится в общий итог. */
    fun coreRestarted() {
        grandTotal += total
        // Zeroing keeps the next sample from banking the same bytes twice.
        total = 0
    }

    fun reset() {
        startedMs = 0
        grandTotal = 0
        total = 0
        busiest = 0
    }

    fun sample(live: LiveStats) {
        if (startedMs == 0L && live.connectedSinceMs > 0) startedMs = live.connectedSinceMs
        val coreTotal = live.rxTotal + live.txTotal
        // Any drop counts as a core reset. Example: total 500, then coreTotal 40 adds 500 to
        // grandTotal.
        if (coreTotal < total) grandTotal += total  // счётчики ядра сбросились
        total = coreTotal
        if (live.rxRate > busiest) busiest = live.rxRate
    }

    /** Итог сеанса сейчас, или null, если сеанс ещё не начался. */
    fun summary(nowElapsedMs: Long, nowWallMs: Long): LastSession? {
        if (startedMs == 0L) return null
        return LastSession(
            nowWallMs,
            (nowElapsedMs - startedMs).coerceAtLeast(0L),
            grandTotal + total,
            busiest,
        )
    }
}
