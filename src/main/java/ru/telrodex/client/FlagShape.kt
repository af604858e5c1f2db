/*
 * Defines a closed set of flag drawing primitives, each a data class that compares by value and
 * carries its own color. FlagSpec keeps a list of them in the order they are painted. Because the
 * class is sealed, a `when` over its subclasses can be exhaustive.
 */
package ru.telrodex.client

/** A drawing primitive of a flag. */
sealed class FlagShape {
    /**
     * Abstract so that every primitive must supply a color, which code can read from any FlagShape
     * without checking its subclass.
     */
    abstract val color: Int

    data class Rect(
        val left: Float, val top: Float, val right: Float, val bottom: Float,
        override val color: Int,
    ) : FlagShape()

    data class Disc(
        val cx: Float, val cy: Float, val radiusH: Float,
        override val color: Int,
    ) : FlagShape()

    data class Star(
        val cx: Float, val cy: Float, val radiusH: Float,
        override val color: Int,
        val points: Int = 5,
        val inner: Float = 0.42f,
    ) : FlagShape()

    /** Polygon: vertices as interleaved x,y pairs. */
    data class Poly(
        val xy: List<Float>,
        override val color: Int,
        val strokeH: Float = 0f,
    ) : FlagShape()

    data class Line(
        val x1: Float, val y1: Float, val x2: Float, val y2: Float,
        val widthH: Float,
        override val color: Int,
    ) : FlagShape()

    /** A radial halo around [cx], [cy] with radius [radiusH]. */
    data class Glow(
        val cx: Float, val cy: Float, val radiusH: Float,
        override val color: Int,
        val edge: Int,
    ) : FlagShape()

    data class Ring(
        val cx: Float, val cy: Float, val rxH: Float, val ryH: Float, val widthH: Float,
        override val color: Int,
    ) : FlagShape()
}
