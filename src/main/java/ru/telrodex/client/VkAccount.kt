package ru.telrodex.client

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

object VkAccount {

    private const val SID = "remixsid"
    private const val P = ""

    private val SITES = listOf("", "")

    private val VALUE = Regex("")

    /**
     * toString returns fixed text, so logging a session or putting it in a string template never
     * prints the cookie values.
     */
    class Session(val remixsid: String, val p: String) {
        override fun toString() = "Session(<hidden>)"
    }

    /**
     * Both inputs are trimmed and null becomes empty. A Session is built only when both values
     * fully match VALUE, otherwise the result is null. Every entry point below goes through here,
     * so they all share one validity rule.
     */
    private fun make(sid: String?, p: String?): Session? {
        val r = sid?.trim().orEmpty()
        val l = p?.trim().orEmpty()
        return if (VALUE.matches(r) && VALUE.matches(l)) Session(r, l) else null
    }

    /**
     * The site header's SID wins. The login header is searched for SID only when the site header
     * has none, and P is read from the login header alone.
     */
    fun fromCookies(site: String?, login: String?) =
        make(pick(site, SID) ?: pick(login, SID), pick(login, P))

    /**
     * The value is everything after the first part that starts with the name and "="; for
     * "remixsid" and part "remixsid=abc", substring from index 9 gives "abc". An empty value or
     * the literal DELETED counts as absent, so a cookie being cleared never yields a session.
     */
    private fun pick(header: String?, name: String): String? {
        header ?: return null
        val hit = header.split(*charArrayOf()).map { it.trim() }
            .firstOrNull { it.startsWith("$name=") } ?: return null
        return hit.substring(name.length + 1).takeIf { it.isNotEmpty() && it != "DELETED" }
    }

    const val MAX_FILE = 300_000
    private const val MAX_UNPACKED = 3_000_000
    private const val MAX_ENTRIES = 200

    /**
     * Oversized input is rejected before any parsing. Only input longer than four bytes that
     * begins with the two signature bytes goes to the archive path; everything else is read as
     * text.
     */
    fun fromFile(bytes: ByteArray): Session? {
        if (bytes.size > MAX_FILE) return null
        // "PK" signature: a zip archive
        return if (bytes.size > 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte())
            fromZip(bytes) else fromBytes(bytes)
    }

    /**
     * Without a byte order mark the bytes are decoded as UTF-8. Java's UTF-16 charset reads the
     * mark to pick the byte order.
     */
    private fun fromBytes(b: ByteArray): Session? {
        // A UTF-16 byte order mark in either order
        val utf16 = b.size > 2 &&
                (b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() ||
                        b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte())
        val text = if (utf16) String(b, Charsets.UTF_16) else String(b, Charsets.UTF_8)
        return fromText(text)
    }

    /**
     * Reads at most MAX_ENTRIES entries and stops at the first .json or .txt entry that yields a
     * session. Any exception, such as a corrupt archive, gives null.
     */
    private fun fromZip(bytes: ByteArray): Session? = try {
        ZipInputStream(bytes.inputStream(), Charsets.ISO_8859_1).use { z ->
            val buf = ByteArray(8192)
            // total counts decompressed bytes across all entries, skipped ones included, so the
            // whole archive is capped and exceeding the cap returns null at once.
            var total = 0
            var count = 0
            var found: Session? = null
            while (count < MAX_ENTRIES) {
                val e = z.nextEntry ?: break
                count++
                val n = e.name
                val text = !e.isDirectory &&
                        (n.endsWith(".json", true) || n.endsWith(".txt", true))
                val out = ByteArrayOutputStream()
                while (true) {
                    val r = z.read(buf)
                    if (r < 0) break
                    total += r
                    if (total > MAX_UNPACKED) return null
                    // Buffering stops once out exceeds MAX_FILE, but reading continues so total
                    // still counts. For example, 299,000 buffered plus an 8192-byte read gives
                    // 307,192; nothing more is written, and the range check below skips the entry.
                    if (text && out.size() <= MAX_FILE) out.write(buf, 0, r)
                }
                // Empty entries are skipped too, since the range starts at 1.
                if (text && out.size() in 1..MAX_FILE) {
                    found = fromBytes(out.toByteArray())
                    if (found != null) break
                }
            }
            found
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Text starting with a bracket or brace is treated as JSON only. Malformed JSON gives null
     * rather than a retry as cookie-file lines, where lines with fewer than seven fields are
     * dropped.
     */
    fun fromText(raw: String): Session? {
        val t = raw.trim().removePrefix("").trim()
        return if (t.startsWith("[") || t.startsWith("{")) {
            try {
                pair(records(JsonParser.parseString(t)))
            } catch (_: Exception) {
                null
            }
        } else {
            // Netscape cookie file lines: host in column 0, name in 5, value in 6
            pair(t.lineSequence()
                .map { it.removePrefix("#HttpOnly_").split(*charArrayOf()) }
                .filter { it.size >= 7 }
                .map { Rec(it[5], it[6].trim(), it[0]) }
                .toList())
        }
    }

    private class Rec(val name: String, val value: String, val host: String?)

    /**
     * Only a top-level array, or an object whose "cookies" field is an array, produces records.
     * Non-object elements and cookies lacking a primitive name or value are dropped, and a blank
     * domain becomes a null host.
     */
    private fun records(e: JsonElement): List<Rec> {
        val arr = when {
            e.isJsonArray -> e.asJsonArray
            e.isJsonObject && e.asJsonObject.get("cookies")?.isJsonArray == true ->
                e.asJsonObject.getAsJsonArray("cookies")
            else -> return emptyList()
        }
        return arr.filter { it.isJsonObject }.map { it.asJsonObject }.mapNotNull { o ->
            Rec(
                name = str(o, "name") ?: return@mapNotNull null,
                value = str(o, "value") ?: return@mapNotNull null,
                host = str(o, "domain")?.takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * A missing key or a nested object or array gives null instead of a string.
     */
    private fun str(o: JsonObject, k: String) =
        o.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * When no matching record has a host, values are paired without regard to site. Otherwise each
     * SITES entry is tried in order: SID comes from that host or a subdomain, with an exact host
     * preferred, and P only from its "login." host. The first valid pair wins.
     */
    private fun pair(all: List<Rec>): Session? {
        val byName = all.filter { it.name == SID || it.name == P }

        if (byName.none { it.host != null })
            return make(one(byName.filter { it.name == SID }), one(byName.filter { it.name == P }))

        for (site in SITES) {
            val sids = byName.filter {
                it.name == SID && hostOf(it).let { h -> h == site || h?.endsWith(".$site") == true }
            }
            val ps = byName.filter { it.name == P && hostOf(it) == "login.$site" }
            make(one(sids.filter { hostOf(it) == site }) ?: one(sids), one(ps))
                ?.let { return it }
        }
        return null
    }

    /**
     * Duplicates with equal values collapse to one. Conflicting values or none give null, so an
     * ambiguous export is rejected.
     */
    private fun one(list: List<Rec>) = list.map { it.value }.distinct().singleOrNull()

    private fun hostOf(r: Rec) = r.host?.trim()?.trimStart(*charArrayOf())?.lowercase()

    fun isSite(host: String): Boolean {
        val h = host.trim().trimStart(*charArrayOf()).lowercase()
        return SITES.any { h == it || h.endsWith(".$it") }
    }

    fun isSignInPage(scheme: String?, host: String?) =
        scheme == "https" && host != null && isSite(host)

    fun encode(s: Session) = s.remixsid + "\n" + s.p

    /**
     * Only input that splits into exactly two parts is accepted, and both are re-checked by make.
     */
    fun decode(raw: String): Session? {
        val l = raw.split(*charArrayOf())
        return if (l.size == 2) make(l[0], l[1]) else null
    }

    const val WHERE = "⚙ → «Вход в аккаунт»"

    /**
     * The getter has no backing field, so each access builds a new EncryptedTextFile from the
     * application context.
     */
    private val Context.file
        get() = EncryptedTextFile(applicationContext, "account", 2064)

    /**
     * No stored text gives None. Text that fails decode, or any exception while reading, gives
     * Broken. Synchronizing on the object serializes load, save and clear.
     */
    @Synchronized
    fun load(context: Context): Stored = try {
        val raw = context.file.read()
        if (raw == null) Stored.None else {
            val s = decode(raw)
            if (s != null) Stored.Ok(s) else Stored.Broken
        }
    } catch (_: Exception) {
        Stored.Broken
    }

    @Synchronized
    fun save(context: Context, s: Session) {
        context.file.write(encode(s))
    }

    @Synchronized
    fun clear(context: Context) {
        context.file.delete()
    }

    sealed class Stored {
        class Ok(val session: Session) : Stored()
        object None : Stored()
        object Broken : Stored()
    }

    /**
     * Markers are checked in this order, so an error containing several gets the first message.
     * Unknown errors give null.
     */
    fun problem(coreError: String): String? = when {
        "VK_ACCOUNT_LOGIN" in coreError ->
            "Вход в аккаунт устарел. Войдите снова: $WHERE."

        "VK_ACCOUNT_CHECK" in coreError ->
            "Нужно подтвердить вход. Войдите снова: $WHERE."

        "ANON_BLOCKED" in coreError ->
            "Нужен вход в аккаунт: $WHERE."

        else -> null
    }

    /**
     * Recognizes the messages built by problem, since each ends with WHERE.
     */
    fun asksToSignIn(detail: String) = detail.contains(WHERE)
}
