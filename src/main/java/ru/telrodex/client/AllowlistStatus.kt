package ru.telrodex.client

import android.os.Handler
import android.os.Looper

/**
 * Process-wide allowlist state shared with the UI. Updates are applied on the main thread and
 * then passed to every registered listener.
 */
object AllowlistStatus {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<() -> Unit>()
    /**
     * A ring capped at 40 lines: adding the 41st drops the oldest.
     */
    private val recent = ArrayDeque<String>()
    var state: WlState = WlState.OFF
        private set
    var detail: String = ""
        private set

    /** The check page URL; cleared when the state turns inactive. */
    var checkUrl: String? = null
        private set

    /** The latest live stats sample. */
    @Volatile
    private var liveStats: LiveStats? = null
    val live: LiveStats?
        get() = liveStats

    /** The switch history. */
    @Volatile
    private var switchList: List<SwitchEvent> = emptyList()

    /** Whether the check notice is blocked. */
    @Volatile
    private var noticeBlocked: Boolean = false
    val checkNoticeBlocked: Boolean
        get() = noticeBlocked

    /** Whether this package is exempt from battery optimization. */
    @Volatile
    var batteryOk: Boolean = true
        private set

    fun switches(): List<SwitchEvent> = switchList

    /** Records a state and its detail line, then notifies listeners. */
    fun set(value: WlState, text: String = "") = onMain {
        // set, setCheck and setLive always notify, even when the value is unchanged.
        state = value
        detail = text
        // Clearing the URL on an inactive state makes an open CheckActivity finish on its next
        // sync.
        if (!value.active) checkUrl = null
        emit()
    }

    /** Stores the check URL. Pass null to hide it. */
    fun setCheck(url: String?) = onMain {
        checkUrl = url
        emit()
    }

    /** Stores the live stats; null hides them. */
    fun setLive(value: LiveStats?) = onMain {
        liveStats = value
        emit()
    }

    /** Stores the switch history; listeners are notified only on change. */
    fun setSwitches(list: List<SwitchEvent>) = onMain {
        // Compared by list equality, so a new list with equal elements does not notify listeners.
        if (list != switchList) {
            switchList = list
            emit()
        }
    }

    /** Stores whether the check notice is blocked; listeners are notified only on change. */
    fun setCheckNoticeBlocked(blocked: Boolean) = onMain {
        if (blocked != noticeBlocked) {
            noticeBlocked = blocked
            emit()
        }
    }

    /** Tracks whether this package is exempt from battery optimization. */
    fun setBattery(ok: Boolean) = onMain {
        if (ok != batteryOk) {
            batteryOk = ok
            emit()
        }
    }

    /** Appends a log line to an in-memory ring of the last 40 lines. */
    fun addLog(line: String) = onMain {
        recent.addLast(line)
        while (recent.size > 40) recent.removeFirst()
    }

    /** Recent log lines, newest last. */
    fun log(): String = recent.joinToString("\n")

    fun listen(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun unlisten(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun emit() {
        // Dispatch over a snapshot: a listener may unregister itself from inside the call,
        // which would throw ConcurrentModificationException on the live set.
        for (listener in listeners.toList()) listener()
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once. From other threads it is posted, so the state
        // is always written on the main thread and callers see the change later.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else main.post(block)
    }
}
