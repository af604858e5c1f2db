package ru.telrodex.client

/** Запись о переключении сети. */
data class SwitchEvent(
    val atMs: Long,
    val from: NetKind,
    val to: NetKind,
    val recoveredInMs: Long?,
    val note: String,
)
