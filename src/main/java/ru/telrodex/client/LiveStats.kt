package ru.telrodex.client

/** Снимок текущей статистики соединения. */
data class LiveStats(
    val state: WlState,
    val streams: Int,
    val total: Int,
    val rxRate: Long,
    val txRate: Long,
    val rxTotal: Long,
    val txTotal: Long,
    val handshakeAgeSec: Long,
    val connectedSinceMs: Long,
    val network: NetKind,
)
