package ru.telrodex.client

class SwitchLog(private val max: Int = 5) {

    private val events = ArrayList<SwitchEvent>()

    /** Момент вызова arm(); пока он не выставлен (-1), observe()
     *  ничего не публикует, даже видя healthy. */
    private var armedAt: Long = -1L
    private var graceMs: Long = 0

    /** Видели хоть один нездоровый tick (`healthy = false`) в
     *  текущем окне. Если true — grace не применяется. */
    private var sawDrop: Boolean = false
    private var firstHealthy: Long = -1L

    private var open: Boolean = false
    private var startedAt: Long = 0

    val recovering: Boolean get() = open

    fun list(): List<SwitchEvent> = events.toList()

    fun clear() {
        events.clear()
        open = false
    }

    /** Открыть новое reconnect-окно. Если предыдущее ещё открыто,
     *  только обновляем НАЗНАЧЕНИЕ у текущей записи, не добавляя
     *  новую entry в историю. */
    fun begin(
        wallMs: Long,
        nowMs: Long,
        from: NetKind,
        to: NetKind,
        note: String,
    ) {
        if (open) {
            // startedAt, from and note stay, so latency spans the whole window.
            events[0] = events[0].copy(to = to)
        } else {
            events.add(0, SwitchEvent(wallMs, from, to, recoveredInMs = null, note = note))
            // Newest first; entries beyond max are dropped from the old end.
            while (events.size > max) events.removeAt(events.size - 1)
            open = true
            startedAt = nowMs
        }
        // Сбрасываем ожидание восстановления: его нужно отслеживать „с нуля".
        armedAt = -1L
        sawDrop = false
        firstHealthy = -1L
    }

    /** Взводит grace-таймер открытого окна (один раз за окно).
     *  Если за время grace был дроп — это reconnect, не blip. */
    fun arm(nowMs: Long, graceMs: Long) {
        if (!open) return
        // Later calls keep the first arm time and grace until begin() resets them.
        if (armedAt >= 0) return
        armedAt = nowMs
        this.graceMs = graceMs
    }

    /** Меняет назначение открытого окна. Возвращает true, если
     *  оно действительно изменилось. */
    fun retarget(to: NetKind): Boolean {
        if (!open) return false
        if (events[0].to == to) return false
        events[0] = events[0].copy(to = to)
        return true
    }

    /** Один tick проверки здоровья. Возвращает true, когда окно
     *  закрыто успешным восстановлением и latency записана в
     *  запись (от начала окна до первого healthy tick). */
    fun observe(nowMs: Long, healthy: Boolean): Boolean {
        if (!open) return false
        if (armedAt < 0) return false
        if (!healthy) {
            sawDrop = true
            // A drop restarts the healthy run, so latency counts from the first healthy tick after
            // it.
            firstHealthy = -1L
            return false
        }
        if (firstHealthy < 0) firstHealthy = nowMs
        // Без дропа до истечения grace — ещё не считаем восстановлением.
        if (!sawDrop && nowMs - armedAt < graceMs) return false
        // Latency runs from window start to the first tick of the latest unbroken healthy run,
        // floored at 0. Example: start 1000, armed at 1200 with grace 3000, healthy from 1300 with
        // no drop: closes on a tick at 4200 or later, latency 300.
        val latency = (firstHealthy - startedAt).coerceAtLeast(0L)
        events[0] = events[0].copy(recoveredInMs = latency)
        open = false
        return true
    }

    /** Форс-закрытие: удаляет открытую запись, ничего не публикуя. */
    fun close(): Boolean {
        if (!open) return false
        // The open entry sits at index 0.
        events.removeAt(0)
        open = false
        return true
    }
}
