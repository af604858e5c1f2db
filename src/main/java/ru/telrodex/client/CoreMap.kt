package ru.telrodex.client

import com.belrilix.core.mobile.Mobile

/** Maps the core's snapshots to what the app shows. */
object CoreMap {

    /** True when the core's session stopped on an error and will not go on by itself. */
    fun ended(coreState: String): Boolean = coreState == Mobile.StateError

    /**
     * The app state for a core that has not ended. A connection with no handshake yet (a negative
     * age) is still waiting for the server. Null for a state that is not shown, such as idle before
     * the session got going: the sample is dropped.
     */
    fun state(coreState: String, handshakeAgeSec: Long): WlState? = when (coreState) {
        Mobile.StateConnecting -> WlState.CONNECTING
        Mobile.StateConnected ->
            if (handshakeAgeSec < 0) WlState.WAITING_SERVER else WlState.CONNECTED
        Mobile.StateCaptcha -> WlState.CHECK
        else -> null
    }

    /**
     * Start of the current connected stretch on the `elapsedRealtime` clock, 0 when not connected.
     * The first CONNECTED sample starts it; a drop while a network switch is recovering keeps it.
     */
    fun connectedSince(prev: Long, state: WlState, recovering: Boolean, now: Long): Long = when {
        state == WlState.CONNECTED -> if (prev > 0) prev else now
        recovering -> prev
        else -> 0L
    }

    /** One live sample for the screen. */
    fun live(
        state: WlState,
        streams: Long,
        total: Long,
        rxRate: Long,
        txRate: Long,
        rxTotal: Long,
        txTotal: Long,
        handshakeAgeSec: Long,
        connectedSince: Long,
        network: NetKind,
    ): LiveStats = LiveStats(
        state,
        streams.toInt(),
        total.toInt(),
        rxRate,
        txRate,
        rxTotal,
        txTotal,
        handshakeAgeSec,
        connectedSince,
        network,
    )
}
