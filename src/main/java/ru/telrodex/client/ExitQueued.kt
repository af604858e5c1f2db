/*
 * Server reply to enqueueing a change: the job id and status.
 */
package ru.telrodex.client

data class ExitQueued(val id: Long, val status: String)
