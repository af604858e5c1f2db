/*
 * A LinearLayout that paints its own rounded background in colours chosen by tone. Setting tone
 * updates elevation and shadow colour. onDraw fills a diagonal gradient, adds a moving highlight
 * band while BUSY, then draws a border whose alpha pulses for ON and WARN. After drawing, BUSY
 * calls Motion.next with 16 and ON/WARN with 50; the view is registered with Motion only while
 * attached.
 */
package ru.telrodex.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Status strip: state gradient, breathing border, shimmer sweep while busy.
 * OFF is flat with elevation 0.
 */
class StatusStrip @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val d = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private val clip = Path()

    var tone: StripTone = StripTone.OFF
        set(value) {
            if (field == value) return
            field = value
            // Only OFF drops the elevation; every other tone casts a shadow tinted with that
            // tone's third colour.
            elevation = if (value == StripTone.OFF) 0f else 10f * d
            outlineSpotShadowColor = colors(value).third
            outlineAmbientShadowColor = outlineSpotShadowColor
            invalidate()
        }

    init {
        // A ViewGroup skips onDraw by default, so this call is needed for the background to paint.
        setWillNotDraw(false)
        // Children are not clipped to the rounded outline.
        clipToOutline = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Motion.attach(this)
    }

    override fun onDetachedFromWindow() {
        Motion.detach(this)
        super.onDetachedFromWindow()
    }

    /** gradient start / gradient end / border and shadow */
    private fun colors(t: StripTone): Triple<Int, Int, Int> = when (t) {
        StripTone.ON -> Triple(0x2922D3EE, 0x2E8B5CF6, 0x5967E8F9)
        StripTone.BUSY -> Triple(0x268B5CF6, 0x1F22D3EE, 0x59A78BFA)
        StripTone.WARN -> Triple(0x2EF59E0B, 0x1AF97316, 0x73FBBF24)
        StripTone.BAD -> Triple(0x2EEF4444, 0x1AB91C1C, 0x73F87171)
        StripTone.OFF -> Triple(0x0FFFFFFF, 0x05FFFFFF, 0x2EC4B5FD)
    }

    override fun onDraw(c: Canvas) {
        val r = 20f * d
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // The third value colours the border and the shadow.
        val (fillCol, fillEndCol, glowCol) = colors(tone)
        fill.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(),
            fillCol, fillEndCol, Shader.TileMode.CLAMP)
        c.drawRoundRect(rect, r, r, fill)
        fill.shader = null

        val now = Motion.now()

        // Shimmer sweep on BUSY
        if (tone == StripTone.BUSY && animationsOn()) {
            // The band centre moves from -span to width+span every 1600 of now. With width 400,
            // span is 140, and p 0.5 puts cx at 200.
            val p = (now % 1600).toFloat() / 1600f
            val span = width * 0.35f
            val cx = -span + (width + span * 2f) * p
            clip.reset()
            clip.addRoundRect(rect, r, r, Path.Direction.CW)
            c.save()
            // Clipping to the rounded rect keeps the band out of the corners.
            c.clipPath(clip)
            fill.shader = LinearGradient(cx - span, 0f, cx + span, 0f,
                intArrayOf(0x00000000, 0x33FFFFFF, 0x00000000),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(rect, fill)
            fill.shader = null
            c.restore()
            Motion.next(this, 16)
        }

        // Border pulse on ON/WARN
        border.strokeWidth = 1f * d
        border.color = if (tone == StripTone.ON || tone == StripTone.WARN) {
            // The tone's own alpha is scaled by 0.7 to 1.0 as the wave goes from 0 to 1, so ON's
            // 0x59 (89) ranges over 62..89. WARN uses period 1400 instead of 3000, so it pulses
            // faster.
            val a = (((glowCol ushr 24) * (0.7f + 0.3f *
                Motion.wave(now, if (tone == StripTone.WARN) 1400 else 3000)))
                .toInt()).coerceIn(0, 255)
            (a shl 24) or (glowCol and 0xFFFFFF)
        } else glowCol
        // Insetting by half the stroke keeps the 1 dp border inside the view; rect is set again at
        // the start of each draw.
        rect.inset(0.5f * d, 0.5f * d)
        c.drawRoundRect(rect, r, r, border)

        if (tone == StripTone.ON || tone == StripTone.WARN) {
            Motion.next(this, 50)
        }
    }
}
