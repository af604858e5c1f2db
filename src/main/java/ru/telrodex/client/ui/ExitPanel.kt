package ru.telrodex.client.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import ru.telrodex.client.ExitOutcome
import ru.telrodex.client.ExitPoller
import ru.telrodex.client.ExitResult
import ru.telrodex.client.ExitState
import ru.telrodex.client.ExitText
import ru.telrodex.client.text

/** Main-thread handler behind the default refresh timer. */
private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

// ── The panel ──────────────────────────────────────────────────────────────────

/**
 * The per-profile exit-country panel.
 *
 * It owns the current [state] and the in-flight [busyCc], and reports every
 * change through [changed] so the UI re-reads the getters. Network work is
 * delegated to [poller]. The panel uses a generation [version] to discard stale
 * callbacks (a load or choose that finishes after the selection moved on).
 *
 * Timing goes through `clock`/`later`/`unlater` and reporting through
 * `changed`/`toast`, so with those replaced the panel runs without Android.
 */
class ExitPanel(
    private val poller: ExitPoller,
    private val vpnOn: () -> Boolean,
    private val changed: () -> Unit,
    private val toast: (String, UiText.Tone) -> Unit,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val later: (Runnable, Long) -> Unit = { r, ms -> mainHandler.postDelayed(r, ms) },
    private val unlater: (Runnable) -> Unit = { mainHandler.removeCallbacks(it) },
) {
    /** The profile the panel currently shows, or null for none (hidden). */
    private var cid: String? = null

    /** Last loaded snapshot for [cid]; null before the first successful load. */
    var state: ExitState? = null
        private set

    /** A load failure for [cid], surfaced in place of the list. */
    var error: String? = null
        private set

    /** Informational note about the current or last change. */
    var note: Pair<String, UiText.Tone>? = null
        private set

    /** Country code of the choice in flight, or null when none is running. */
    var busyCc: String? = null
        private set

    /** True while a load is in flight. */
    var loading = false
        private set

    /** True when a profile is selected and the panel can be shown. */
    val hasProfile: Boolean get() = cid != null

    // Decides when the panel refreshes by itself: while the sheet is open, for a
    // while after a new change appears, and not at all during a rate-limit pause.
    private val watch = ExitWatch(clock)

    /** Bumped on every selection change; callbacks capture it and are dropped on
     *  mismatch so a slow result for a profile you have left can never land on
     *  the one you are now on. */
    private var version = 0

    /** Id of the last settled change already handled, so it is reported once. */
    private var seenPending: Long? = null

    /** A choice already reported its outcome; the next load must not toast. */
    private var quietNext = false

    // Kept so schedule() can pick the open-sheet cadence after any load, not only after sheet()
    // itself.
    private var sheetOpen = false

    /** While [pause]d no refresh is scheduled; [resume] reloads. */
    private var paused = false

    /** Permanently off — the host activity was destroyed. */
    private var closed = false

    // A single Runnable instance, so unlater(tick) removes exactly the refresh that later(tick, …)
    // queued.
    private val tick = Runnable { load() }

    // ── Selection ──────────────────────────────────────────────────────────

    /** The panel is about one profile: selecting another drops the old state,
     *  voids its request and reloads. Re-selecting the same one is a no-op, so
     *  only an actual switch resets the watch window. */
    fun profile(newCid: String?) {
        if (closed || newCid == cid) return
        // Bumped first, so any callback still queued for the old profile sees a mismatch and is
        // dropped.
        version++
        poller.cancel()
        unlater(tick)
        cid = newCid
        state = null
        error = null
        note = null
        busyCc = null
        loading = false
        // Reset so the new profile's already-settled change is not toasted on its first load.
        firstLoad = true
        quietNext = false
        seenPending = null
        watch.reset()
        changed()
        load()
    }

    // ── Load ───────────────────────────────────────────────────────────────

    /** Fetch this profile's state, then schedule the next refresh. Skipped while
     *  a load or a choice is already running. */
    fun load() {
        val c = cid ?: return
        // A choice in flight blocks loads; its callback reloads once busyCc is cleared.
        if (closed || loading || busyCc != null || poller.busy) return
        loading = true
        val v = version
        poller.load(c) { r ->
            if (closed || v != version) return@load // selection moved on
            // Cleared only for the current version; a stale callback returns early, and profile()
            // has already reset the flag.
            loading = false
            apply(r)
            changed()
            // Runs after errors too, so failed loads keep retrying at the watch's cadence,
            // stretched by any rate-limit pause.
            schedule()
        }
    }

    /** The first load after a selection change never toasts, so opening the
     *  panel does not replay history. [quietNext] silences the load that follows
     *  a choice whose outcome was already toasted. */
    private var firstLoad = true

    private fun apply(r: ExitResult<ExitState>) {
        when (r) {
            is ExitResult.Ok -> {
                state = r.value
                error = null
                val pending = r.value.pending
                // The watch sees `new` even from the first load and after a reset,
                // so a change already running still opens its watch window.
                watch.pending(pending?.id, pending?.status == "new")
                // A settled change whose id is already in seenPending matches no branch, so the
                // note stays as it was.
                when {
                    // Still running: a muted note, and keep polling.
                    pending != null && pending.status == "new" ->
                        note = ExitText.TIMEOUT to UiText.Tone.NEUTRAL

                    // A change settled that has not been handled yet. Toast it unless
                    // this is the first load or a choice already reported it; keep a
                    // note only for a change that did not succeed.
                    pending != null && pending.id != seenPending -> {
                        // A blank message is never toasted, but it still gets the fallback failure
                        // note below.
                        if (!firstLoad && !quietNext &&
                            pending.message.isNotBlank()
                        ) toast(pending.message, if (pending.status == ExitPoller.DONE) UiText.Tone.GOOD else UiText.Tone.BAD)
                        note = if (pending.status == ExitPoller.DONE) null
                        else (pending.message.ifBlank { ExitText.GENERIC } to UiText.Tone.BAD)
                    }

                    // Nothing pending: no note.
                    pending == null -> note = null
                }
                // A change still "new" is not marked as seen, so its settling is handled by a
                // later load.
                if (pending != null && pending.status != "new") {
                    seenPending = pending.id
                }
                // Both flags clear only on success; after an Err the next successful load stays
                // quiet.
                firstLoad = false
                quietNext = false
            }
            is ExitResult.Err -> {
                // Either the server code or the HTTP status starts the pause.
                if (r.code == "rate_limited" || r.http == 429) watch.rateLimited()
                // The last good state is kept; the error shows in place of the list.
                error = if (r.code == "offline") offline()
                else r.message.ifBlank { ExitText.GENERIC }
            }
        }
    }

    // ── Choose ─────────────────────────────────────────────────────────────

    /** Change the exit country. Marks the option busy while the change runs,
     *  then reports the outcome as a toast and a note and reloads. */
    fun choose(cc: String) {
        val c = cid ?: return
        if (closed || busyCc != null) return
        val v = version
        val accepted = poller.choose(c, cc) { outcome ->
            if (closed || v != version) return@choose // the old state no longer applies
            busyCc = null
            when (outcome) {
                is ExitOutcome.Done -> {
                    note = null
                    toast(outcome.text, UiText.Tone.GOOD)
                }
                is ExitOutcome.Failed -> {
                    note = outcome.text to UiText.Tone.BAD
                    toast(outcome.text, UiText.Tone.BAD)
                }
                is ExitOutcome.StillRunning -> {
                    note = outcome.text to UiText.Tone.NEUTRAL
                    toast(outcome.text, UiText.Tone.NEUTRAL)
                }
                is ExitOutcome.Offline -> {
                    note = offline() to UiText.Tone.NEUTRAL
                    toast(offline(), UiText.Tone.NEUTRAL)
                }
            }
            // A settled outcome was just toasted, so the next load stays quiet; a
            // change still running may toast once it settles.
            quietNext = outcome !is ExitOutcome.StillRunning
            changed()
            // Runs after busyCc is cleared, otherwise load() would return early.
            load() // whatever changed, show the fresh state
        }
        // A rejected choice changes nothing: no busy mark, no note cleared.
        if (accepted) {
            busyCc = cc
            note = null
            // No refresh runs during a choice; schedule() also refuses while busyCc is set.
            unlater(tick)
            changed()
        }
    }

    // ── Sheet + VPN state ──────────────────────────────────────────────────

    /** Open the sheet and load fresh, or close it and only reschedule. */
    fun sheet(open: Boolean) {
        if (closed) return
        sheetOpen = open
        // While rate-limited, opening the sheet only reschedules, and nextDelay waits out the
        // pause.
        if (open && !watch.paused) load() else schedule()
    }

    private fun offline(): String =
        if (vpnOn()) "Нет связи с сервером. Попробуйте ещё раз." else ExitText.OFFLINE

    // ── Refresh scheduling ─────────────────────────────────────────────────

    /**
     * Schedule the next exit refresh, or none. Which cadence applies lives in
     * [ExitWatch] — this only owns the timer. Re-run after every load and sheet
     * toggle.
     */
    private fun schedule() {
        unlater(tick)
        // The old tick is already removed, so returning here leaves no refresh pending.
        if (closed || paused || cid == null || busyCc != null) return
        val delay = watch.nextDelay(sheetOpen) ?: return
        later(tick, delay)
    }

    /** The host left the foreground: stop polling but remember the profile. */
    fun pause() {
        paused = true
        // An in-flight load still completes; its schedule() returns early while paused.
        unlater(tick)
    }

    /** The host returned: reload for the selected profile. */
    fun resume() {
        if (closed || !paused) return
        paused = false
        // Skipped if a load is still in flight; that load's callback then schedules instead.
        load()
    }

    /** The host activity was destroyed. */
    fun stop() {
        // Every callback checks closed, so results arriving after this are dropped.
        closed = true
        sheetOpen = false
        unlater(tick)
        poller.cancel()
    }

}
