package ru.telrodex.client.ui

/** Colours shared by the screens. */
object Palette {

    /** Text colour of a tone, as in res/values/colors.xml. */
    fun tone(t: UiText.Tone): Int = when (t) {
        UiText.Tone.GOOD -> 0xFF34D399.toInt()
        UiText.Tone.WARN -> 0xFFFBBF24.toInt()
        UiText.Tone.BAD -> 0xFFF87171.toInt()
        UiText.Tone.NEUTRAL -> 0xFFC9C3EE.toInt()
    }

    /**
     * [colour] with its alpha scaled by [fraction] (0..1), so a half-transparent colour at 0.5
     * becomes a quarter.
     */
    fun alpha(colour: Int, fraction: Float): Int {
        val a = ((colour ushr 24) * fraction.coerceIn(0f, 1f)).toInt()
        return (a shl 24) or (colour and 0xFFFFFF)
    }
}
