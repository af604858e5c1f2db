/*
 * Draws a status line whose colour and shape follow `pulse`: a flat line for OFF and LOST, and a
 * row of moving spikes for the other states. A horizontal gradient fades the stroke in from the
 * left. Live frames read the time from Motion and then call `Motion.next(this, 33L)`. The view
 * registers with Motion while it is attached to a window.
 */
package ru.telrodex.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * The stream's pulse: a line across the view's full width that fades in from
 * the left. Live states draw moving beats, the others a flat line.
 */
class Heartbeat @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val d = resources.displayMetrics.density
    var pulse: Pulse = Pulse.OFF
        set(value) {
            // The view redraws only when the value actually changes.
            if (field != value) {
                field = value; invalidate()
            }
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); Motion.attach(this)
    }

    override fun onDetachedFromWindow() {
        Motion.detach(this); super.onDetachedFromWindow()
    }

    /**
     * The width uses the default size. The height asks for 20dp, limited by the parent's spec.
     */
    override fun onMeasure(ws: Int, hs: Int) = setMeasuredDimension(
        getDefaultSize(suggestedMinimumWidth, ws), resolveSize((20 * d).toInt(), hs),
    )

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val cy = height / 2f
        val col = when (pulse) {
            Pulse.STABLE -> 0xFF6EE7B7.toInt(); Pulse.WEAK -> 0xFFFBBF24.toInt()
            Pulse.LOST -> 0xFFF87171.toInt(); Pulse.WAIT -> 0xFFA78BFA.toInt()
            Pulse.OFF -> 0x669C95C9
        }
        paint.strokeWidth = 2f * d
        // The colour starts at `Palette.alpha(col, 0f)` and is at full strength from 35% of the
        // width onward.
        paint.shader = LinearGradient(
            0f, 0f, w, 0f, intArrayOf(Palette.alpha(col, 0f), col, col),
            floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP,
        )
        path.reset()
        if (pulse == Pulse.OFF || pulse == Pulse.LOST) {
            path.moveTo(0f, cy); path.lineTo(w, cy); canvas.drawPath(path, paint)
            // Flat states return before `Motion.next`, so they ask for no further frame.
            paint.shader = null; return
        }
        val period = 46f * d
        val amp = if (pulse == Pulse.WEAK) 4f * d else 7f * d
        val speed = (if (pulse == Pulse.WEAK) 26f else 38f) * d
        // Example with d=1: at 2.5 s, phase is 2.5 × 38 = 95 px and offset is 95 % 46 = 3 px.
        val phase = ((Motion.now() % 60_000L) / 1000f) * speed
        val offset = phase % period
        path.moveTo(0f, cy)
        var x = -offset; var beat = 0
        while (x < w) {
            // Weak weakens every third beat, not just all of them.
            val b = if (pulse == Pulse.WEAK && beat % 3 == 1) amp * 0.4f else amp
            // Each beat stays flat for 45% of the period. It then peaks 4dp later, dips below
            // centre at 9dp and returns at 13dp.
            path.lineTo(x + period * 0.45f, cy)
            path.lineTo(x + period * 0.45f + 4f * d, cy - b)
            path.lineTo(x + period * 0.45f + 9f * d, cy + b)
            path.lineTo(x + period * 0.45f + 13f * d, cy)
            x += period; beat++
        }
        path.lineTo(w, cy); canvas.drawPath(path, paint); paint.shader = null
        Motion.next(this, 33L)
    }
}
