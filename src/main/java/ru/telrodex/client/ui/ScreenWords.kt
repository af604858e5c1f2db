package ru.telrodex.client.ui

import ru.telrodex.client.LogText

/**
 * Words kept off the screen: links and secret-like tokens are hidden, as [LogText] does for
 * the log, line by line, so texts keep their lines and length.
 */
object ScreenWords {

    fun scrub(text: String): String =
        text.lines().joinToString("\n") { LogText.clean(it, Int.MAX_VALUE) }

    /** True when [text] holds anything [scrub] would hide. */
    fun hasForbidden(text: String): Boolean =
        text.lines().any { LogText.clean(it, Int.MAX_VALUE) != it.trim() }
}
