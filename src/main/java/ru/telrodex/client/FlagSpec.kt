package ru.telrodex.client

/** A flag: its code and the ordered FlagShape primitives that paint it. */
data class FlagSpec(
    val code: String,
    val shapes: List<FlagShape>,
    /** Whether the flag is drawn framed. */
    val framed: Boolean = true,
)
