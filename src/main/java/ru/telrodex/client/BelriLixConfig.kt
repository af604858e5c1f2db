package ru.telrodex.client

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

/**
 * The profile link from the bot: `belrilix://` + base64url (padded or not) of a UTF-8 JSON
 * object with the tunnel config text `wg`, the relay addresses `relays` ("host:port"), and the
 * optional `channels` (4 when absent) and `dns` resolvers.
 */
object BelriLixConfig {
    private const val SCHEME = "belrilix://"
    private const val CHANNELS = 4

    /** Why a link was refused: FORMAT for anything unreadable, NO_RELAY for no relay addresses. */
    enum class Reason { FORMAT, NO_RELAY }

    class Invalid(val reason: Reason) : Exception("profile link: $reason")

    /**
     * [wireGuard] goes to `Mobile.parseTunnelConfig`; [relays] and [channels] to the core through
     * [coreJson]; [dnsServers], when not empty, win over the network's resolvers.
     */
    class Profile(
        val wireGuard: String,
        val relays: List<String>,
        val channels: Int,
        val dnsServers: List<String>,
    )

    /** The link's JSON object, or null when it is not a `belrilix://` base64url JSON object. */
    internal fun body(link: String): JsonObject? {
        val t = link.trim()
        if (!t.startsWith(SCHEME)) return null
        return try {
            val json = String(Base64.getUrlDecoder().decode(t.substring(SCHEME.length)), Charsets.UTF_8)
            JsonParser.parseString(json).takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) {
            null
        }
    }

    fun parse(link: String): Profile {
        val o = body(link) ?: throw Invalid(Reason.FORMAT)
        val wg = string(o.get("wg"))?.takeIf { it.isNotBlank() } ?: throw Invalid(Reason.FORMAT)
        val relays = strings(o.get("relays"))
        if (relays.isEmpty()) throw Invalid(Reason.NO_RELAY)
        // A relay is "host:port" with a port of 1..65535; "[::1]:443" for IPv6.
        if (relays.any { r ->
                r.substringBeforeLast(':', "").isBlank() ||
                    r.substringAfterLast(':').toIntOrNull() !in 1..65535
            }) throw Invalid(Reason.FORMAT)
        val channels = o.get("channels")?.let { el ->
            el.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
                ?.takeIf { it > 0 } ?: throw Invalid(Reason.FORMAT)
        } ?: CHANNELS
        return Profile(wg, relays, channels, strings(o.get("dns")))
    }

    /** "10.8.0.2/32, fd00::2" → (10.8.0.2, 32), (fd00::2, 128): a bare address is a host route. */
    fun cidrs(text: String): List<Pair<String, Int>> = splitServers(text).map { item ->
        val ip = item.substringBefore('/')
        val prefix = if ('/' in item) item.substringAfter('/').toInt() else if (':' in ip) 128 else 32
        ip to prefix
    }

    /** "1.1.1.1, 8.8.8.8" → both; commas and spaces separate, empty items are dropped. */
    fun splitServers(text: String): List<String> =
        text.split(',', ' ', '\t', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * The config the core reads: `{"relays":[…],"channels":N,"dns":[…]}`, where dns are the
     * profile's own resolvers if it names any, else [dns] (the network's).
     */
    fun coreJson(profile: Profile, dns: List<String>): String = JsonObject().apply {
        add("relays", array(profile.relays))
        addProperty("channels", profile.channels)
        add("dns", array(profile.dnsServers.ifEmpty { dns }))
    }.toString()

    private fun array(items: List<String>) = JsonArray().apply { items.forEach { add(it) } }

    private fun string(e: JsonElement?): String? =
        e?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /** A JSON array of strings, trimmed and without blanks; anything else gives an empty list. */
    private fun strings(e: JsonElement?): List<String> {
        if (e == null || !e.isJsonArray) return emptyList()
        return e.asJsonArray.mapNotNull { string(it)?.trim()?.takeIf { s -> s.isNotEmpty() } }
    }
}
