package ru.telrodex.client

/** Замечает промежутки сна устройства не короче [thresholdMs]. */
class SleepWatch(private val thresholdMs: Long = 60_000) {

    private var sleptMs = 0L

    fun reset(sleptMs: Long) {
        this.sleptMs = sleptMs
    }

    /** Сколько прибавилось с прошлого вызова, или null, если меньше порога. */
    fun check(sleptMs: Long): Long? {
        val slept = sleptMs - this.sleptMs
        this.sleptMs = sleptMs
        // The baseline moves on every call, so short gaps never add up to the threshold.
        return if (slept >= thresholdMs) slept else null
    }
}
