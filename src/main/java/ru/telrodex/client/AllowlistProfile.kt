package ru.telrodex.client

/**
 * The profile link's format check: a `belrilix://` link of at most 12011 bytes (what the
 * encrypted file and a QR hold) whose JSON carries a non-blank tunnel config `wg`. Relay data is
 * not looked at here; `BelriLixConfig.parse` tells a link without it apart.
 */
object AllowlistProfile {
    private const val MAX_LINK = 12011

    /**
     * Checks the tunnel config text without the core: an `[Interface]` with an `Address` and a
     * `[Peer]` with `AllowedIPs`, the two things the VPN interface is built from.
     */
    fun accepts(link: String): Boolean = accepts(link) { text ->
        var section = ""
        val keys = mutableSetOf<String>()
        text.lineSequence().map { it.substringBefore('#').trim() }.forEach { line ->
            if (line.startsWith("[")) section = line.lowercase()
            else if ('=' in line && line.substringAfter('=').isNotBlank())
                keys += section + line.substringBefore('=').trim().lowercase()
        }
        "[interface]address" in keys && "[peer]allowedips" in keys
    }

    /**
     * The format check with the tunnel config judged by [tunnelOk]; a [tunnelOk] that throws, as
     * the core's parser does on text that is not a config, refuses the link.
     */
    fun accepts(link: String, tunnelOk: (String) -> Boolean): Boolean {
        if (link.toByteArray(Charsets.UTF_8).size > MAX_LINK) return false
        val wg = BelriLixConfig.body(link)?.get("wg")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?.takeIf { it.isNotBlank() } ?: return false
        return try {
            tunnelOk(wg)
        } catch (_: Exception) {
            false
        }
    }
}
