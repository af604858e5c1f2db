package ru.telrodex.client

/** Итог последней сессии. */
data class LastSession(
    val endMs: Long,
    val lengthMs: Long,
    val bytes: Long,
    val peakRxRate: Long,
)
