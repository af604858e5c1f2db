package ru.telrodex.client.ui

import android.view.View
import android.widget.TextView

/** Short message pills. */
object Pills {
    private const val SHOW_MS = 2_800L

    /**
     * Shows [text] in the pill [view] in the colour of [tone], then hides it. A new toast replaces
     * the shown one and restarts its time.
     */
    fun toast(view: TextView, text: String, tone: UiText.Tone) {
        (view.tag as? Runnable)?.let { view.removeCallbacks(it) }
        view.animate().cancel()
        view.text = text
        view.setTextColor(Palette.tone(tone))
        view.visibility = View.VISIBLE
        view.alpha = 1f
        val hide = Runnable {
            if (animationsOn()) view.animate().alpha(0f).setDuration(200)
                .withEndAction { view.visibility = View.GONE }.start()
            else view.visibility = View.GONE
        }
        view.tag = hide
        view.postDelayed(hide, SHOW_MS)
    }
}
