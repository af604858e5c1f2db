/*
 * Fixed messages for outcomes; run and final fall back to DONE, REPLACED and GENERIC when the
 * server sends no text.
 */
package ru.telrodex.client

/**
 * Russian user-facing text.
 */
object ExitText {
    const val DONE = "Страна выбрана"
    const val TIMEOUT = "Переключение ещё идёт — проверьте через минуту"
    const val OFFLINE = "Подключитесь, чтобы выбрать страну"
    const val REPLACED = "Заменено новым выбором"
    const val BAD_LINK = "Ссылка не подходит для выбора страны — получите новую в боте"
    const val GENERIC = "Не получилось — попробуйте ещё раз"
}
