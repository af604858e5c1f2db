package ru.telrodex.client.ui

import java.time.ZoneId

/**
 * Строки плиток. Форматирование, не зависящее от Android.
 */
object TileText {

    /** «↓rx · ↑tx». */
    fun split(rx: Long, tx: Long): String =
        "↓${UiText.bytes(rx)} · ↑${UiText.bytes(tx)}"

    /** «↑ отдача 1.2 МБ/с». */
    fun upload(tx: Long): String = "↑ отдача ${UiText.speed(tx)}"

    /** Пик; «—», если его не было. */
    fun peak(bytesPerSecond: Long): String =
        if (bytesPerSecond <= 0) "—" else UiText.speed(bytesPerSecond)

    /**
     * A lastEnd of zero or below means no session has ended; otherwise the day is shown relative
     * to now in zone.
     */
    fun lastTime(lastEnd: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        if (lastEnd <= 0) "ещё не подключались" else "последний раз: ${UiText.day(lastEnd, now, zone)}"
}
