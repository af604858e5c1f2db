package ru.telrodex.client.ui

/**
 * Fixed-capacity ring of speed samples, oldest first, newest last. Flat long
 * arrays need no per-sample allocation; `downs()`/`ups()` return ordered copies.
 * Negative rates are stored as 0.
 */
class SpeedHistory(val capacity: Int = 60) {
    private val down = LongArray(capacity)
    private val up = LongArray(capacity)
    private var next = 0
    var size = 0
        private set

    fun add(downRate: Long, upRate: Long) {
        down[next] = downRate.coerceAtLeast(0)
        up[next] = upRate.coerceAtLeast(0)
        // Once full, each add overwrites the oldest sample.
        next = (next + 1) % capacity
        if (size < capacity) size++
    }

    /**
     * Old values stay in the arrays, but ordered() reads only size entries, so they are never
     * returned.
     */
    fun clear() { next = 0; size = 0 }

    /** Oldest → newest. */
    fun downs() = ordered(down)
    fun ups() = ordered(up)

    private fun ordered(src: LongArray): LongArray {
        // Example: capacity 60, next 5 and size 60 give start 5; next 3 and size 3 give start 0.
        val start = (next - size + capacity) % capacity
        return LongArray(size) { src[(start + it) % capacity] }
    }
}
