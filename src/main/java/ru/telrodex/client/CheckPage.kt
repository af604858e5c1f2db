package ru.telrodex.client

import java.net.URI
import java.net.URISyntaxException

/** The rule for the check page: only the core's own page on this phone is shown or followed. */
object CheckPage {
    private val hosts = setOf("127.0.0.1", "localhost")

    /**
     * True only for plain http on 127.0.0.1 or localhost, on any port. A URL that does not parse
     * strictly (a backslash, a space) is not local, so no lenient parser can read another host
     * out of it.
     */
    fun isLocal(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return false
        }
        return uri.scheme.equals("http", ignoreCase = true) &&
            uri.host?.lowercase() in hosts
    }
}
