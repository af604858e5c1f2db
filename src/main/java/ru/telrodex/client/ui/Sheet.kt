package ru.telrodex.client.ui

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.telrodex.client.R

/**
 * The bottom sheet every menu uses: a dialog over the screen with a shade, a title, an optional
 * subtitle, the caller's [body] and its own toast pill. A tap on the shade or Back closes it.
 */
class Sheet(activity: Activity, title: String, subtitle: String?) {

    private val dialog = Dialog(activity, R.style.TelrodexSheet)
    private val sheet: View
    private val toastView: TextView

    /** Where the caller puts the sheet's content. */
    val body: LinearLayout

    /** Set once the closing slide has begun, so a second dismiss does nothing. */
    private var closing = false

    val isShowing: Boolean get() = dialog.isShowing

    init {
        dialog.setContentView(R.layout.mx_sheet)
        sheet = dialog.findViewById(R.id.sheet)
        body = dialog.findViewById(R.id.sheetBody)
        toastView = dialog.findViewById(R.id.sheetToast)
        dialog.findViewById<TextView>(R.id.sheetTitle).text = title
        dialog.findViewById<TextView>(R.id.sheetSub).apply {
            text = subtitle
            visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        dialog.findViewById<View>(R.id.shade).setOnClickListener { dismiss() }
    }

    /** Shows the sheet, sliding up from the bottom when animations are on. */
    fun show() {
        closing = false
        dialog.show()
        if (!animationsOn()) return
        sheet.alpha = 0f
        sheet.translationY = 48 * sheet.resources.displayMetrics.density
        sheet.animate().alpha(1f).translationY(0f).setDuration(220).start()
    }

    /** Slides the sheet down, then closes it; without animations it closes at once. */
    fun dismiss() {
        if (closing || !dialog.isShowing) return
        closing = true
        if (!animationsOn()) { dialog.dismiss(); return }
        sheet.animate().cancel()
        sheet.animate().alpha(0f).translationY(sheet.height * 0.3f).setDuration(160)
            .withEndAction { dismissNow() }.start()
    }

    /** Closes the sheet at once, with no slide. */
    fun dismissNow() {
        closing = true
        sheet.animate().cancel()
        if (dialog.isShowing) dialog.dismiss()
    }

    /** Runs [block] once the sheet has closed, however it was closed. */
    fun setOnClosed(block: () -> Unit) {
        dialog.setOnDismissListener { block() }
    }

    /** A short message inside the sheet, so no pill hides behind it. */
    fun toast(text: String, tone: UiText.Tone) = Pills.toast(toastView, text, tone)
}
