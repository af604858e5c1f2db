/*
 * Models how a country-change attempt ended: done or failed with a message, still running, or
 * offline.
 */
package ru.telrodex.client

/** Итог попытки сменить страну. */
sealed class ExitOutcome {
    data class Done(val message: String) : ExitOutcome()
    data class Failed(val message: String) : ExitOutcome()
    object StillRunning : ExitOutcome() {
        override fun toString(): String = "StillRunning"
    }
    object Offline : ExitOutcome() {
        override fun toString(): String = "Offline"
    }
}
