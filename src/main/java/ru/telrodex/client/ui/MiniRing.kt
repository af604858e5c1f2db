package ru.telrodex.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The small channels ring: a dim track, an arc for the channels up out of the total, and a short
 * label in the middle (the count of channels up unless given).
 */
class MiniRing @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val d = resources.displayMetrics.density
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val oval = RectF()

    private var tint = 0xFF22D3EE.toInt()
    private var up = 0
    private var total = 0
    private var label = ""

    fun setTint(colour: Int) {
        if (tint != colour) { tint = colour; invalidate() }
    }

    fun set(up: Int, total: Int) = set(up, total, up.coerceAtLeast(0).toString())

    fun set(up: Int, total: Int, label: String) {
        if (this.up == up && this.total == total && this.label == label) return
        this.up = up; this.total = total; this.label = label
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((28 * d).toInt(), widthMeasureSpec),
            resolveSize((28 * d).toInt(), heightMeasureSpec))
    }

    override fun onDraw(c: Canvas) {
        val sw = 3 * d
        val r = minOf(width, height) / 2f - sw / 2f
        if (r <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        oval.set(cx - r, cy - r, cx + r, cy + r)
        ring.strokeWidth = sw
        ring.color = 0x1FFFFFFF
        c.drawCircle(cx, cy, r, ring)
        // The arc starts at the top and runs clockwise; more channels up than the total fill it.
        val part = if (total > 0) up.coerceIn(0, total).toFloat() / total else 0f
        if (part > 0f) {
            ring.color = tint
            c.drawArc(oval, -90f, 360f * part, false, ring)
        }
        if (label.isNotEmpty()) {
            text.color = tint
            text.textSize = r * 0.9f
            c.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2f, text)
        }
    }
}
