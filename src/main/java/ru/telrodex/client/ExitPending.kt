package ru.telrodex.client

/**
 * A queued exit change: its id, status and the server's message (empty when none was sent).
 */
data class ExitPending(val id: Long, val status: String, val message: String)
