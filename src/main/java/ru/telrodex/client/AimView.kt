/*
 * Draws a square outline with rounded corners, centred in the view and sized from its shorter
 * side; stroke width and corner radius scale with screen density.
 */
package ru.telrodex.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** The scan aim: a rounded-square reticle centred in the view. */
internal class AimView(context: Context) : View(context) {
    private val d = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * d
        color = 0xFFC4B5FD.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        // The square spans 80% of the shorter side: a 1000×600 view gives half 240, so it runs
        // from (260,60) to (740,540).
        val half = minOf(width, height) * 0.4f
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half, 18f * d, 18f * d, paint)
    }
}
