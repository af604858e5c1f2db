/*
 * Caps a ScrollView at a fraction of the display height and keeps the parent's width spec.
 */
package ru.telrodex.client.ui

import android.content.Context
import android.widget.ScrollView

/**
 * ScrollView, never taller than [fraction] of the screen height.
 */
internal class CappedScroll(context: Context, private val fraction: Float = 0.60f) :
    ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cap = (resources.displayMetrics.heightPixels * fraction).toInt()
        // AT_MOST lets shorter content stay short, and the parent's own height spec is ignored.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
    }
}
