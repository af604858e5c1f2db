package ru.telrodex.client.ui

/**
 * Что пользователь хочет от соединения. Переключатель управляется не статусом,
 * а намерением: намерение сохраняется, пока статус не догонит его.
 */
class SwitchIntent(private val holdMs: Long = 10_000) {

    enum class Act { CONNECT, STOP, NONE }

    /**
     * Null means there is no pending intent, so isOn follows the status. True or false overrides
     * the status until observe clears it.
     */
    var desired: Boolean? = null
        private set
    private var holdUntil = 0L
    var startSent = false
        private set

    /** Что показывать прямо сейчас. */
    fun isOn(active: Boolean, stopping: Boolean): Boolean =
        desired ?: (active && !stopping)

    /** Тап. [active] — идёт ли туннель. */
    fun tap(active: Boolean, stopping: Boolean, now: Long): Act {
        if (!isOn(active, stopping)) {
            desired = true
            return Act.CONNECT
        }
        desired = false
        // Stop нужен, только если туннель идёт или старт уже отправлен.
        val act = if (active || startSent) Act.STOP else Act.NONE
        // При NONE ничего не отправляется, и держать «выключено» незачем.
        holdUntil = if (act == Act.STOP) now + holdMs else now
        startSent = false
        return act
    }

    /** Можно ли слать старт прямо сейчас. */
    fun mayStart(): Boolean = desired == true

    /** Старт ушёл. */
    fun started() { startSent = true }

    fun cancel() {
        desired = null
        startSent = false
    }

    /**
     * Свести намерение к статусу.
     *
     *  • «должно быть вкл», а статус active — цель достигнута, намерения больше нет;
     *  • «должно быть вкл», старт отправлен, а статус сообщил об ошибке —
     *    намерение снимается;
     *  • «должно быть выкл» действует, пока не истекло окно удержания.
     */
    fun observe(active: Boolean, failedNow: Boolean, now: Long) {
        when {
            desired == true && active -> cancel()
            // A failure drops the on intent only after start was sent, so an error reported before
            // this start does not undo the tap.
            desired == true && failedNow && startSent -> cancel()
            // After a NONE tap holdUntil equals now, so the next observe clears the off intent at
            // once.
            desired == false && now >= holdUntil -> cancel()
        }
    }
}
