/*
 * Holds one country option: its code, a display label and an ok flag.
 */
package ru.telrodex.client

data class ExitChoice(val cc: String, val label: String, val ok: Boolean)
