package ru.telrodex.client.ui

/**
 * The dial's scale.
 *
 * The scale follows the traffic: it grows the moment the needle needs more
 * room, and shrinks only after the traffic has stayed well below the next lower
 * step for [quietSamples] samples in a row.
 */
class GaugeScale(private val quietSamples: Int = 10) {
    var scale: Long = STEPS.first()
        private set
    private var quiet = 0

    fun update(bytesPerSecond: Long): Long {
        val now = bytesPerSecond.coerceAtLeast(0)
        // Above 100 MB/s the scale stays at the top step, and fraction() caps at 1.
        val needed = STEPS.firstOrNull { it >= now } ?: STEPS.last()
        when {
            needed > scale -> { scale = needed; quiet = 0 }
            needed < scale -> {
                // scale is always a STEPS element, and needed < scale means it is not the first,
                // so the index is at least 0.
                val step = STEPS[STEPS.indexOf(scale) - 1]
                // Example: scale 25 MB, lower step 10 MB. Only traffic below 6 MB counts as quiet,
                // and the shrink then jumps straight to needed, possibly several steps.
                if (now < step * 0.6) {
                    quiet++
                    if (quiet >= quietSamples) { scale = needed; quiet = 0 }
                } else quiet = 0
            }
            else -> quiet = 0
        }
        return scale
    }

    fun reset() {
        scale = STEPS.first(); quiet = 0
    }

    fun fraction(bytesPerSecond: Long): Float =
        (bytesPerSecond.toDouble() / scale).coerceIn(0.0, 1.0).toFloat()

    companion object {
        const val MB = 1_048_576L
        val STEPS: List<Long> = listOf(1L, 5L, 10L, 25L, 50L, 100L).map { it * MB }

        /** Degrees, 0..180: a half circle, however fast the line is. */
        fun sweep(fraction: Float): Float = 180f * fraction.coerceIn(0f, 1f)

        /** Scale caption in whole MB/s. */
        fun label(scale: Long): String = "шкала до ${scale / MB} МБ/с"
    }
}
