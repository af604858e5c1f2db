package ru.telrodex.client.ui

import kotlin.math.max

/**
 * The exit-change watch: when the panel refreshes a pending change by itself.
 *
 * It answers one question — "reload in N ms, or not at all?" — and the panel is
 * just a timer that asks it. A new change opens a watch window of [WINDOW_MS];
 * outside it, polling runs only while the sheet is open.
 */
class ExitWatch(private val clock: () -> Long) {
    private var waiting = false

    /** End of the watch window for the current change. */
    private var watchUntil = 0L

    /** The change the window was opened for; one change opens it only once. */
    private var watchId: Long? = null

    /** No polling before this, after a rate limit. */
    private var pauseUntil = 0L

    /** We got a 429 — back off for [PAUSE_MS]. */
    fun rateLimited() {
        pauseUntil = clock() + PAUSE_MS
    }

    val paused: Boolean get() = clock() < pauseUntil

    /**
     * Report the current pending change. A new change not seen before opens the
     * watch window.
     */
    fun pending(id: Long?, isNew: Boolean) {
        // Any report without a new change stops the watch, even with window time left.
        waiting = id != null && isNew
        // A repeated id keeps its window: first seen at t=0, the window ends at 180000 ms, even if
        // the change is still new later.
        if (isNew && id != null && id != watchId) {
            watchId = id
            watchUntil = clock() + WINDOW_MS
        }
    }

    /** Delay before the next refresh, or null when the sheet is closed and no
     *  change is being watched. */
    fun nextDelay(sheetOpen: Boolean): Long? {
        val now = clock()
        val close = !sheetOpen &&
            !(waiting && now < watchUntil)
        if (close) return null
        // Never faster than POLL_MS. With 40 s of rate-limit pause left, the delay is 40000 ms.
        return max(POLL_MS, pauseUntil - now)
    }

    /** Selection moved on: none of the old watch's history applies. */
    fun reset() {
        // The rate-limit pause is cleared too, so it does not carry over to another profile.
        watchId = null; watchUntil = 0; waiting = false; pauseUntil = 0
    }

    companion object {
        const val WINDOW_MS = 3 * 60_000L
        const val POLL_MS = 1_500L
        const val PAUSE_MS = 60_000L
    }
}
