package ru.telrodex.client

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Подготовка сырой строки лога к показу: ссылки и похожие на секреты
 * токены скрываются, текст сводится в одну строку и обрезается до limit.
 */
object LogText {
    /** Ссылки с любой схемой: https://, ru://, uplink://… */
    private val url = Regex("[a-z]+://\\S+", RegexOption.IGNORE_CASE)
    /** Похоже на случайный секрет: длинный хвост из алфавита base64 или hex. */
    private val token = Regex("[A-Za-z0-9+/_=-]{24,}")

    fun clean(raw: String, limit: Int = 300): String {
        // Links go first, so a long link becomes one placeholder, not a half-masked one.
        val s = raw
            .replace(url, "<адрес>")
            .replace(token, "…")
            .replace('\n', ' ')
            .trim()
        // Result may be limit plus one characters.
        return if (s.length > limit) s.take(limit) + "…" else s
    }
}
