package ru.telrodex.client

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
