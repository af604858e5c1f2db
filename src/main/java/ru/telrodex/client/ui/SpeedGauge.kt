/*
 * Draws a half-ring gauge centred near the view's lower edge. set() clamps the reading and the
 * peak, then animates shown toward the reading with a 400 ms decelerating animator; it jumps
 * instead when motion is off or the view is detached. onDraw picks one of three modes in order:
 * busy draws only a moving segment, dim stops after the track, and otherwise the reading arc and
 * peak tick are drawn.
 */
package ru.telrodex.client.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Half-ring speedometer. The arc sweep comes from GaugeScale.sweep of the shown
 * fraction; a tick marks the peak.
 */
class SpeedGauge @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val d = resources.displayMetrics.density
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val arc = RectF()
    private val matrix = Matrix()

    /**
     * shown is the fraction currently drawn and changes only through set() or its animator; peak
     * is stored as given, clamped to 0..1.
     */
    private var shown = 0f
    private var peak = 0f
    /** When set, only the bare dial is drawn. */
    var dim: Boolean = true
        set(value) { if (field != value) { field = value; invalidate() } }
    /** When set, a moving arc segment is drawn instead of the reading. */
    var busy = false
        set(value) { if (field != value) { field = value; invalidate() } }
    private var anim: ValueAnimator? = null

    fun set(fraction: Float, peakFraction: Float) {
        val peakMoved = peak != peakFraction.coerceIn(0f, 1f)
        peak = peakFraction.coerceIn(0f, 1f)
        val target = fraction.coerceIn(0f, 1f)
        // Tiny changes are skipped only while idle (a moved peak is still redrawn); a running
        // animation is retargeted instead.
        if (abs(target - shown) < 0.002f && anim == null) { if (peakMoved) invalidate(); return }
        anim?.cancel()
        if (!animationsOn() || !Motion.on || !isAttachedToWindow) {
            shown = target
            invalidate()
            return
        }
        // Starting from the current shown keeps a retargeted animation continuous.
        anim = ValueAnimator.ofFloat(shown, target).apply {
            duration = 400L
            interpolator = DecelerateInterpolator(1.8f)
            addUpdateListener { shown = it.animatedValue as Float; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                // Clears anim only if it still refers to this animator, so a late end callback
                // from a cancelled one cannot drop its replacement.
                override fun onAnimationEnd(a: Animator) { if (anim === a) anim = null }
            })
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Motion.attach(this)
    }

    override fun onDetachedFromWindow() {
        // Clearing anim lets the next set() take the idle shortcut.
        anim?.cancel(); anim = null
        Motion.detach(this)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((250 * d).toInt(), widthMeasureSpec),
            resolveSize((128 * d).toInt(), heightMeasureSpec))
    }

    override fun onDraw(c: Canvas) {
        if (width < 8 || height < 8) return
        val sw = 14 * d
        // With density 1 and a 250×128 view, sw is 14, r = min(111, 118) = 111, and the centre is
        // (125, 119).
        val r = minOf(width / 2f - sw, height - sw / 2f - 3 * d)
        val cx = width / 2f
        val cy = height - sw / 2f - 2 * d
        arc.set(cx - r, cy - r, cx + r, cy + r)

        // Track + tick marks.
        stroke.shader = null
        stroke.strokeWidth = sw
        stroke.color = 0x14FFFFFF
        // Angles 180→360 trace the top half of the ring from left to right.
        c.drawArc(arc, 180f, 180f, false, stroke)
        tick.color = 0x40FFFFFF
        tick.strokeWidth = 2 * d
        for (ang in intArrayOf(225, 270, 315)) {
            // Quarter marks sit on the outer part of the track, from 0.15 to 0.5 stroke widths
            // beyond the radius.
            drawTick(c, cx, cy, r, sw, ang.toFloat(), 0.15f, 0.5f)
        }

        // Sweep positions run clockwise from 3 o'clock, so the upper half uses 0.5..1: cyan at the
        // left end, violet near 288° and magenta at the right end.
        val grad = SweepGradient(cx, cy, intArrayOf(
            0xFFD946EF.toInt(), 0xFF22D3EE.toInt(), 0xFF8B5CF6.toInt(), 0xFFD946EF.toInt()),
            floatArrayOf(0f, 0.5f, 0.8f, 1f))

        val now = Motion.now()

        // Busy: a short segment sweeps across the ring.
        if (busy) {
            // For a wave value of 1, the segment starts at 305° and ends at 360°, the right end of
            // the ring.
            val start = 180f + Motion.wave(now, 1800) * 125f
            stroke.shader = grad
            stroke.strokeWidth = sw
            stroke.alpha = 200
            c.drawArc(arc, start, 55f, false, stroke)
            // The stroke paint is shared, so alpha and shader are restored before returning.
            stroke.alpha = 255
            stroke.shader = null
            Motion.next(this, 16)
            return
        }

        if (dim) return

        val sweep = GaugeScale.sweep(shown)
        // Below half a degree the arc would barely show, so a round-capped point marks the start
        // instead.
        if (sweep > 0.5f) {
            // Glow under the arc.
            stroke.shader = grad
            stroke.strokeWidth = sw + 10 * d
            stroke.alpha = 50
            c.drawArc(arc, 180f, sweep, false, stroke)
            stroke.strokeWidth = sw
            stroke.alpha = 255
            c.drawArc(arc, 180f, sweep, false, stroke)
            stroke.shader = null
        } else {
            stroke.color = 0xFF22D3EE.toInt()
            stroke.strokeWidth = sw
            c.drawPoint(cx - r, cy, stroke) // tiny dot at the start
        }

        if (peak > 0.01f) {
            tick.color = 0xE6FFFFFF.toInt()
            tick.strokeWidth = 3 * d
            // The peak tick crosses the whole stroke, reaching 0.45 widths to each side of the
            // radius.
            drawTick(c, cx, cy, r, sw, 180f + GaugeScale.sweep(peak), -0.45f, 0.45f)
        }
    }

    private fun drawTick(c: Canvas, cx: Float, cy: Float, r: Float, sw: Float,
                         deg: Float, from: Float, to: Float) {
        // from and to are radii offset in stroke widths. At 270°, cos is 0 and sin is -1, so the
        // line runs straight up from cy - a to cy - b.
        val rad = Math.toRadians(deg.toDouble())
        val cos = cos(rad).toFloat()
        val sin = sin(rad).toFloat()
        val a = r + sw * from
        val b = r + sw * to
        c.drawLine(cx + cos * a, cy + sin * a, cx + cos * b, cy + sin * b, tick)
    }
}
