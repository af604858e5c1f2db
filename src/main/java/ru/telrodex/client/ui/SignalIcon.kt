/*
 * Draws one of four signal glyphs on a 24×22 unit grid scaled to fit the view. set() switches the
 * glyph; when motion is allowed and the view is attached, it runs a 700 ms animator that drives
 * appear from 0 to 1. onDraw turns appear into per-element opacity through part(), so bars or arcs
 * come in one after another. Detaching cancels the animator and snaps appear back to 1.
 */
package ru.telrodex.client.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Animated signal bars for the dashboard: Wi‑Fi fans its arcs out, mobile fades
 * its bars in one by one. Bars animate only when the drawn state *changes*,
 * not every time we happen to draw.
 */
class SignalIcon @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class Kind { WIFI, MOBILE, OTHER, NONE }

    private val d = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    var tint: Int = 0xFF67E8F9.toInt()
        set(value) { field = value; invalidate() }

    /**
     * Starts as MOBILE with appear at 1, so the first draw shows full bars and an initial
     * set(MOBILE) does nothing.
     */
    private var kind = Kind.MOBILE
    private var appear = 1f
    private var anim: ValueAnimator? = null

    fun set(k: Kind) {
        if (k == kind) return
        kind = k
        anim?.cancel()
        // With motion off or no window, the new glyph is shown fully at once instead of animating.
        if (!animationsOn() || !Motion.on || !isAttachedToWindow) {
            appear = 1f
            invalidate()
            return
        }
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 700L
            addUpdateListener {
                appear = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        anim?.cancel()
        appear = 1f
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((26 * d).toInt(), widthMeasureSpec),
            resolveSize((24 * d).toInt(), heightMeasureSpec))
    }

    /** 0..1 stagger for element [i] of [n]. */
    private fun part(i: Int, n: Int): Float =
        (appear * (n + 1) - i).coerceIn(0f, 1f)

    override fun onDraw(c: Canvas) {
        // unit fits the 24×22 grid into the view, and ox/oy centre it; a 52×44 px view gives unit
        // 2, ox 2 and oy 0.
        val unit = minOf(width / 24f, height / 22f)
        val ox = (width - 24f * unit) / 2f
        val oy = (height - 22f * unit) / 2f
        // Style is reset on every draw because the NONE and WIFI branches leave the shared paint
        // in STROKE mode.
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.ROUND
        when (kind) {
            Kind.MOBILE, Kind.NONE -> {
                val tops = floatArrayOf(14f, 10f, 6f, 2f)
                for (b in 0 until 4) {
                    // Bar b spans grid x 6b+1 to 6b+5, with its top at tops[b] and every bottom at
                    // 21, so bars grow taller from left to right.
                    rect.set(ox + (6f * b + 1f) * unit, oy + tops[b] * unit,
                             ox + (6f * b + 5f) * unit, oy + 21f * unit)
                    // NONE dims all bars to 0.25; MOBILE shows the fourth bar at 0.35.
                    val a = if (kind == Kind.NONE) 0.25f
                            else if (b == 3) 0.35f else 1f
                    // part(b, 4) is appear*5 - b clamped to 0..1. At appear 0.5, bars 0 and 1 are
                    // full, bar 2 is at 0.5 and bar 3 is hidden.
                    paint.color = Palette.alpha(tint, a * part(b, 4))
                    c.drawRoundRect(rect, unit, unit, paint)
                }
                if (kind == Kind.NONE) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 2f * unit
                    paint.color = 0xFFFCA5A5.toInt()
                    c.drawLine(ox + 2f * unit, oy + 2f * unit,
                               ox + 22f * unit, oy + 20f * unit, paint)
                }
            }
            Kind.WIFI -> {
                val cx = ox + 12f * unit
                val by = oy + 18.5f * unit
                paint.color = Palette.alpha(tint, part(0, 4))
                c.drawCircle(cx, by, 2.2f * unit, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2.4f * unit
                for (i in 1..3) {
                    // Arc radii are 4.5, 8.7 and 12.9 units; each 90° arc starts at 225°, so it is
                    // centred on 270°, straight up from the dot.
                    val r = (4.5f + (i - 1) * 4.2f) * unit
                    rect.set(cx - r, by - r, cx + r, by + r)
                    paint.color = Palette.alpha(tint, part(i, 4))
                    c.drawArc(rect, 225f, 90f, false, paint)
                }
            }
            Kind.OTHER -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f * unit
                // OTHER fades as a whole with appear, with no stagger.
                paint.color = Palette.alpha(tint, appear)
                val cy = oy + 11f * unit
                c.drawCircle(ox + 12f * unit, cy, 8.5f * unit, paint)
                c.drawLine(ox + 3.5f * unit, cy, ox + 20.5f * unit, cy, paint)
            }
        }
    }
}
