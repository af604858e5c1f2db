package ru.telrodex.client

/**
 * Decides when a network change should reconnect the core's channels. A new underlying network,
 * or the old one back after a loss, opens a pending handover. It becomes due once that network's
 * link properties arrive, or after [fallbackMs] without them, and is held back while a check page
 * is open. Each pending handover is due once.
 */
class HandoverGate(val fallbackMs: Long = 3_000L) {

    /** Handle of the network the session runs over; null while none is known. */
    private var current: Long? = null

    /** True after the current network was lost, until a network is available again. */
    var isLost: Boolean = false
        private set

    /** When the pending handover opened, or -1 when none is pending. */
    private var pendingSince: Long = -1L
    private var linkReady: Boolean = false

    /** Starts a session on [handle] with nothing pending. */
    fun begin(handle: Long?) {
        current = handle
        isLost = false
        pendingSince = -1L
        linkReady = false
    }

    /**
     * A network became available. Returns true when it is a change, that is another network than
     * the current one or any network after a loss; the handover then waits for its link.
     */
    fun available(handle: Long, now: Long): Boolean {
        if (handle == current && !isLost) return false
        current = handle
        isLost = false
        pendingSince = now
        linkReady = false
        return true
    }

    /**
     * Link properties of [handle] changed. Returns true when they complete a pending handover;
     * false means only the resolvers need refreshing.
     */
    fun linkProperties(handle: Long): Boolean {
        if (pendingSince < 0 || handle != current) return false
        linkReady = true
        return true
    }

    /** The current network was lost; a handover still pending for it is dropped. */
    fun lost(handle: Long) {
        if (handle != current) return
        isLost = true
        pendingSince = -1L
        linkReady = false
    }

    /**
     * The network to reconnect over when a handover is due now, else null. Not due while
     * [checkOpen] or while the link is not ready and the fallback window has not passed.
     */
    fun due(now: Long, checkOpen: Boolean): Long? {
        if (pendingSince < 0 || checkOpen) return null
        if (!linkReady && now - pendingSince < fallbackMs) return null
        pendingSince = -1L
        linkReady = false
        return current
    }
}
