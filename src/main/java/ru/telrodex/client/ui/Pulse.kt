package ru.telrodex.client.ui

/**
 * The stream's pulse, drawn by [Heartbeat] and named under it in [text]:
 *
 *   STABLE — tall, quick beats.
 *   WEAK   — smaller, slower beats; every third one weaker still.
 *   LOST   — a flat line.
 *   WAIT   — tall, quick beats in the waiting colour.
 *   OFF    — a flat, dim line.
 */
enum class Pulse(val text: String, val tone: UiText.Tone) {
    STABLE("Защищено · связь стабильна", UiText.Tone.GOOD),
    WEAK("Сервер давно не отвечал", UiText.Tone.WARN),
    LOST("Нет связи с сервером", UiText.Tone.BAD),
    WAIT("Проверяем связь…", UiText.Tone.NEUTRAL),
    OFF("—", UiText.Tone.NEUTRAL),
    ;

    companion object {
        /**
         * The pulse of a session: OFF unless connected, otherwise as [UiText.stability] rates the
         * handshake age (unknown → WAIT, fresh → STABLE, old → WEAK).
         */
        fun of(handshakeAgeSec: Long, connected: Boolean): Pulse {
            if (!connected) return OFF
            return when (UiText.stability(handshakeAgeSec).second) {
                UiText.Tone.GOOD -> STABLE
                UiText.Tone.WARN -> WEAK
                else -> WAIT
            }
        }
    }
}
