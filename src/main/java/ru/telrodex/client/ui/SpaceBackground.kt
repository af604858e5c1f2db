/*
 * Paints a fixed night-sky background: an opaque base fill, a radial gradient stretched into an
 * ellipse centred on the top edge, and 54 stars. Star values are produced once in init from a
 * fixed seed, so every instance draws the same pattern. Positions are stored as fractions of the
 * bounds, so the pattern scales to any size.
 */
package ru.telrodex.client.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Static starry gradient, not animated.
 *
 * 54 stars with seeded positions, sizes and opacities are drawn over a radial wash.
 */
class SpaceBackground(private val density: Float) : Drawable() {

    private data class Star(val x: Float, val y: Float, val r: Float, val a: Float, val k: Float)

    private val stars = mutableListOf<Star>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val matrix = Matrix()

    init {
        var seed = 20261202L
        fun rnd(): Float {
            // Long multiplication wraps on overflow; the top bits after ushr 33, taken modulo
            // 10000, give a value in 0..0.9999.
            seed = seed * 6364136223846793005L + 1442695040888963407L
            return ((seed ushr 33) % 10000).toFloat() / 10000f
        }
        repeat(54) {
            // Radii land in 0.5..1.1 dp and opacities in 0.2..0.65; the last draw picks the tint.
            stars.add(Star(rnd(), rnd(), (0.5f + rnd() * 0.6f), 0.2f + rnd() * 0.45f, rnd()))
        }
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        paint.shader = null
        paint.color = 0xFF07060F.toInt()
        canvas.drawRect(b, paint)

        // Aurora — one fixed radial wash.
        val rg = RadialGradient(
            0f, 0f, 1f,
            intArrayOf(0xFF2B1A5E.toInt(), 0xFF120D2B.toInt(), 0xFF07060F.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        // The gradient is defined on a unit circle at the origin. Scaling and then translating
        // centres it at the top middle, so 1000×2000 bounds give radii of 1200 and 1400. The 1f
        // floor keeps the scale non-zero for empty bounds.
        matrix.setScale(w * 1.2f, maxOf(h * 0.7f, 1f))
        matrix.postTranslate(b.left + w / 2f, b.top.toFloat())
        rg.setLocalMatrix(matrix)
        paint.shader = rg
        canvas.drawRect(b, paint)
        paint.shader = null

        for (s in stars) {
            val tint = when {
                // Values below 0.6 give white stars, values up to 0.8 the first tint, and higher
                // values the second.
                s.k < 0.6f -> 0xFFFFFFFF.toInt()
                s.k < 0.8f -> 0xFFBBFFFF.toInt()
                else -> 0xFFDDCCFF.toInt()
            }
            paint.color = Palette.alpha(tint, s.a)
            canvas.drawCircle(b.left + s.x * w, b.top + s.y * h, s.r * density, paint)
        }
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    /**
     * OPAQUE holds because the first rectangle covers the bounds with a fully opaque colour; alpha
     * and colour filters are ignored.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}
