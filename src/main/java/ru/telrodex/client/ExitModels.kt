package ru.telrodex.client

import com.google.gson.JsonParser
import java.util.Base64

/**
 * Exactly 32 lowercase hex characters; normalizeCid lowercases and trims first, so uppercase input
 * still matches.
 */
private val CID = Regex("[0-9a-f]{32}")

/** Нормализует cid к 32 hex; иначе null. */
fun normalizeCid(raw: String): String? = raw.trim().lowercase().takeIf { CID.matches(it) }

/** cid из belrilix://-ссылки (base64url-JSON с полем "cid"), либо null. */
fun cidOf(link: String): String? {
    val t = link.trim()
    if (!t.startsWith("belrilix://")) return null
    return try {
        // Bad base64, invalid UTF-8 text or bad JSON throws, and the catch below turns that into
        // null.
        val obj = JsonParser.parseString(
            String(Base64.getUrlDecoder().decode(t.substring("belrilix://".length)), Charsets.UTF_8)
        )
        // A cid field that is missing, not a string, or not 32 hex characters gives null.
        if (obj.isJsonObject) obj.asJsonObject.get("cid")?.let { el ->
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) normalizeCid(el.asString) else null
        } else null
    } catch (_: Exception) { null }
}

/** Текст итога для показа пользователю. */
val ExitOutcome.text: String
    get() = when (this) {
        is ExitOutcome.Done -> message
        is ExitOutcome.Failed -> message
        ExitOutcome.StillRunning -> ExitText.TIMEOUT
        ExitOutcome.Offline -> ExitText.OFFLINE
    }
