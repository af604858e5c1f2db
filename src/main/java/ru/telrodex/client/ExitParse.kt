package ru.telrodex.client

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import java.io.StringReader
import java.util.Locale

/**
 * Parses exit-location API replies. The body must be a single strict JSON object; `ok` has to be a real boolean.
 * A 2xx reply with `ok: true` is handed to a typed mapper that must return a value; anything else the parser does
 * not understand becomes [broken].
 */
object ExitParse {

    fun <T> reply(http: Int, body: String, success: (JsonObject) -> T): ExitResult<T> {
        val json = obj(body) ?: return broken(http)
        val okEl = json["ok"]
        return when {
            isTrue(okEl) -> {
                // A reply that says `ok: true` under a non-2xx status is treated as unreadable,
                // not as success.
                if (http !in 200..299) {
                    broken(http)
                } else {
                    val value = try {
                        success(json)
                    } catch (_: RuntimeException) {
                        null // a mapper that throws is treated as an unreadable reply
                    }
                    if (value != null) ExitResult.Ok(value) else broken(http)
                }
            }

            else -> {
                val error = str(json, "error")
                // A string `error` is enough for an Err even when `ok` is missing or not a
                // boolean. A real `false` without one still becomes an Err coded "bad_response".
                if (!isFalse(okEl) && error == null) {
                    broken(http) // `ok` is not `false` and there is no error code
                } else {
                    // Codes that are blank or longer than 40 characters fall back to
                    // "bad_response".
                    val code = error?.trim()?.takeIf { it.isNotEmpty() && it.length <= 40 } ?: "bad_response"
                    // The server's message is shown capped at MAX_MESSAGE characters.
                    val message = str(json, "message")?.trim()?.takeIf { it.isNotEmpty() }
                        ?.take(MAX_MESSAGE)
                        ?: ExitText.GENERIC
                    ExitResult.Err(code, message, http)
                }
            }
        }
    }

    fun state(o: JsonObject): ExitState? {
        val current = choice(o["current"], okRequired = false) ?: return null
        val want = choice(o["want"], okRequired = false) ?: return null
        val suspended = bool(o["suspended"]) ?: return null
        val choicesEl = o["choices"] ?: return null
        if (!choicesEl.isJsonArray) return null
        // The `return null` inside map leaves state() itself, so one bad entry rejects the whole
        // state. An empty array gives an empty list.
        val choices = choicesEl.asJsonArray.map { choice(it, okRequired = true) ?: return null }
        // A missing or null `pending` means none. Any other non-object, or an object pending()
        // rejects, makes the whole state null.
        val pending = o["pending"].takeIf { it != null && !it.isJsonNull }
            ?.let { if (it.isJsonObject) pending(it.asJsonObject) ?: return null else return null }
        return ExitState(current, want, suspended, choices, pending)
    }

    fun queued(o: JsonObject): ExitQueued? {
        val id = asLong(o["id"]) ?: return null
        val status = str(o, "status")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return ExitQueued(id, status)
    }

    private fun pending(o: JsonObject): ExitPending? {
        val id = asLong(o["id"]) ?: return null
        val status = str(o, "status")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A missing or null message becomes "", but a present non-string one rejects the pending
        // entry.
        val message = o["message"].takeIf { it != null && !it.isJsonNull }
            ?.let { str(o, "message")?.trim()?.take(MAX_MESSAGE) ?: return null }
            ?: ""
        return ExitPending(id, status, message)
    }

    private fun choice(e: JsonElement?, okRequired: Boolean): ExitChoice? {
        if (e == null || !e.isJsonObject) return null
        val o = e.asJsonObject
        val cc = str(o, "cc")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val label = str(o, "label")?.trim() ?: return null
        val ok = when (val okEl = o["ok"]) {
            // Entries in `choices` must state `ok`. For `current` and `want` a missing or null
            // `ok` counts as true.
            null, JsonNull.INSTANCE -> if (okRequired) return null else true
            else -> bool(okEl) ?: return null
        }
        // Locale.ROOT keeps the fallback label independent of the device locale.
        return ExitChoice(cc, label.ifEmpty { cc.uppercase(Locale.ROOT) }, ok)
    }

    private fun obj(body: String): JsonObject? {
        return try {
            val reader = JsonReader(StringReader(body)).apply { strictness = Strictness.STRICT }
            val e = JsonParser.parseReader(reader)
            // parseReader reads only one value, so peeking for END_DOCUMENT rejects trailing
            // content such as `{} {}`.
            if (reader.peek() != JsonToken.END_DOCUMENT || !e.isJsonObject) null else e.asJsonObject
        } catch (_: Exception) {
            null // not a single strict JSON document
        }
    }

    private fun broken(http: Int) = ExitResult.Err(
        code = "bad_response",
        message = ExitText.GENERIC,
        http = http,
    )

    // A missing, null or non-string field yields null.
    private fun str(o: JsonObject, name: String): String? {
        val e = o[name] ?: return null
        return if (e.isJsonPrimitive && e.asJsonPrimitive.isString) e.asString else null
    }

    private fun bool(e: JsonElement?): Boolean? =
        if (e != null && e.isJsonPrimitive && e.asJsonPrimitive.isBoolean) e.asBoolean else null

    // Only a JSON number whose text is a whole Long is accepted.
    private fun asLong(e: JsonElement?): Long? {
        if (e == null || !e.isJsonPrimitive || !e.asJsonPrimitive.isNumber) return null
        return e.asString.toLongOrNull()
    }

    private fun isTrue(e: JsonElement?) = bool(e) == true
    private fun isFalse(e: JsonElement?) = bool(e) == false

    private const val MAX_MESSAGE = 300 // longest server message kept
}
