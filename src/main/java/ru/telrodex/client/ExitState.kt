/*
 * Server snapshot of exit choices; run reads pending and current.label.
 */
package ru.telrodex.client

data class ExitState(
    val current: ExitChoice,
    val want: ExitChoice,
    val suspended: Boolean,
    val choices: List<ExitChoice>,
    val pending: ExitPending?,
)
