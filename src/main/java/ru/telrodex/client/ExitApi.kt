package ru.telrodex.client

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private const val MAX_ANSWER = 64 * 1024

/**
 * Один POST по https. Возвращает (статус, тело). Тело длиннее MAX_ANSWER отдаётся пустым.
 */
fun httpPost(url: String, jsonBody: String): Pair<Int, String> {
    // Length is the UTF-8 byte count, not the string length: "ё" is one char but two bytes.
    if (!url.startsWith("https://")) throw IOException("https only")
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = false
            useCaches = false
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        val bytes = jsonBody.toByteArray(Charsets.UTF_8)
        // Statuses of 400 and up are read from errorStream, which may be null; null gives an empty
        // body.
        conn.setFixedLengthStreamingMode(bytes.size)
        conn.outputStream.use { it.write(bytes) }
        val code = conn.responseCode
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        val body = stream?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var n: Int
            while (input.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n)
                // Past 65536 bytes the whole body is dropped, not cut short.
                if (out.size() > MAX_ANSWER) return@use ""
            }
            String(out.toByteArray(), Charsets.UTF_8)
        }.orEmpty()
        return code to body
    } finally {
        conn.disconnect()
    }
}

/**
 * The provider's exit-country API: one https POST per call, the reply read by [ExitParse].
 * The base address can be pointed elsewhere with the JVM system property `telrodex.exit_api`.
 */
class ExitApi {
    private val base = (System.getProperty(PROPERTY) ?: BASE).trimEnd('/')

    /** The profile's current, wanted and offered countries and its last change. */
    fun state(cid: String): ExitResult<ExitState> =
        post("/exit/state", JsonObject().apply { addProperty("cid", cid) }) { ExitParse.state(it) }

    /** Queues a change to [cc]; a repeated [op] names the same change, so a retry is safe. */
    fun set(cid: String, cc: String, op: String): ExitResult<ExitQueued> =
        post("/exit/set", JsonObject().apply {
            addProperty("cid", cid); addProperty("cc", cc); addProperty("op", op)
        }) { ExitParse.queued(it) }

    private fun <T : Any> post(path: String, body: JsonObject, map: (JsonObject) -> T?): ExitResult<T> {
        val (http, text) = try {
            httpPost(base + path, body.toString())
        } catch (_: IOException) {
            return ExitResult.Err("offline", ExitText.OFFLINE, 0)
        }
        // A mapper that returns null throws here, and reply() reads that as an unreadable reply.
        return ExitParse.reply(http, text) { map(it)!! }
    }

    companion object {
        const val PROPERTY = "telrodex.exit_api"
        const val BASE = "https://api.telrodex.ru/v1"
    }
}
