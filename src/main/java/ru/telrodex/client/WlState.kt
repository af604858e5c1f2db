/*
 * Lists the tunnel states, each with its user-facing text, and derives from each state whether the
 * tunnel counts as active.
 */
package ru.telrodex.client

/** Состояние VPN-туннеля и текст о нём для пользователя. */
enum class WlState(val message: String) {
    OFF("Отключено."),
    STARTING("Запускаем…"),
    CONNECTING("Подключаемся…"),
    CHECK("Нужно подтверждение: нажмите «Пройти проверку»."),
    WAITING_SERVER("Канал есть, ждём ответа сервера…"),
    CONNECTED("Подключено: VPN-туннель установлен."),
    STOPPING("Отключаем…"),
    FAILED("Не удалось подключиться."),
    REVOKED("VPN выключен системой или другим VPN-приложением."),
    ;

    /**
     * True for every state except OFF, FAILED and REVOKED, so STARTING, CHECK and STOPPING also
     * count as active.
     */
    val active: Boolean
        get() = this != OFF && this != FAILED && this != REVOKED
}
