/*
 * Result of an api call: a value, or an error with code, message and HTTP status.
 */
package ru.telrodex.client

sealed class ExitResult<out T> {
    data class Ok<T>(val value: T) : ExitResult<T>()
    data class Err(val code: String, val message: String, val http: Int) : ExitResult<Nothing>()
}
