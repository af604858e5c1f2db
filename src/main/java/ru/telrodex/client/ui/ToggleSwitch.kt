/*
 * A custom switch view that draws its own track, gradient fill, halo and thumb, and reports itself
 * to accessibility services as a checkable Switch. Callers change its state through setOn, which
 * stores isOn and either jumps or animates the private pos from 0 to 1. onDraw reads only pos and
 * tone, so the colour scheme and the thumb position change independently. While attached it
 * registers with Motion, which supplies the clock for the halo's breathing and the scheduling of
 * its next frame.
 */
package ru.telrodex.client.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.Switch

/** Тумблер; для доступности представляется как Switch. */
class ToggleSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class Tone { ON, OFF, WARN, BAD }

    private val d = resources.displayMetrics.density

    var isOn = false
        private set

    var tone: Tone = Tone.OFF
        set(value) { if (field != value) { field = value; invalidate() } }

    private var pos = 0f                 // 0 = выкл, 1 = вкл; дробное — анимация
    private var anim: ValueAnimator? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()

    init {
        isClickable = true
        isFocusable = true
    }

    /** Программное переключение без встроенного тоггла. */
    fun setOn(on: Boolean, animate: Boolean = true) {
        // Repeating the current state returns early, so a running animation toward that state is
        // not restarted.
        if (on == isOn) return
        isOn = on
        anim?.cancel()
        val target = if (on) 1f else 0f
        // With animation off for any reason, including a detached view, pos jumps straight to the
        // end value and the view is drawn once.
        if (!animate || !animationsOn() || !Motion.on || !isAttachedToWindow) {
            pos = target; invalidate(); return
        }
        // The animation starts from the current pos, not from 0 or 1, so reversing mid-flight
        // continues smoothly from where the thumb is.
        anim = ValueAnimator.ofFloat(pos, target).apply {
            duration = 240L
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { pos = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Motion.attach(this)
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops a running animator from keeping the detached view alive or calling
        // invalidate on it.
        anim?.cancel()
        Motion.detach(this)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The preferred size is 82×52 dp; resolveSize still lets an exact or at-most parent spec
        // override it.
        val w = (82 * d).toInt()
        val h = (52 * d).toInt()
        setMeasuredDimension(
            resolveSize(w, widthMeasureSpec),
            resolveSize(h, heightMeasureSpec),
        )
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        animate().scaleX(if (pressed) 0.95f else 1f).scaleY(if (pressed) 0.95f else 1f)
            .setDuration(110).start()
    }

    override fun onDraw(canvas: Canvas) {
        val trackW = 66 * d
        val trackH = 36 * d
        // The 66×36 dp track is centred in whatever size the view was given.
        track.set((width - trackW) / 2, (height - trackH) / 2,
            (width + trackW) / 2, (height + trackH) / 2)

        val (on0, on1) = when (tone) {
            Tone.ON -> 0xFF22D3EE.toInt() to 0xFF8B5CF6.toInt()
            Tone.WARN -> 0xFFFBBF24.toInt() to 0xFFF59E0B.toInt()
            Tone.BAD -> 0xFFF87171.toInt() to 0xFFDC2626.toInt()
            Tone.OFF -> 0xFF3A335F.toInt() to 0xFF5B4F99.toInt()
        }

        val now = Motion.now()

        // Halo включённой дорожки: три кольца, «дышат» с периодом 2400 мс.
        if (pos > 0.05f && tone != Tone.OFF) {
            val breathe = 0.55f + Motion.wave(now, 2400) * 0.45f
            for (ring in 3 downTo 1) {
                // Ring alpha is scaled by pos, so the halo fades in and out along with the thumb's
                // travel.
                paint.color = Palette.alpha(on0, 0.07f * breathe * pos)
                // Ring 3 is drawn first with a 7.5 dp margin, then 5 and 2.5 dp; the overlaps
                // stack, so the glow is brightest nearest the track.
                val g = ring * 2.5f * d
                canvas.drawRoundRect(
                    track.left - g, track.top - g, track.right + g, track.bottom + g,
                    trackH / 2 + g, trackH / 2 + g, paint,
                )
            }
            Motion.next(this, 50)
        }

        // Дорожка: заливка и контур.
        paint.shader = null
        paint.color = 0x1FFFFFFF
        canvas.drawRoundRect(track, trackH / 2, trackH / 2, paint)
        paint.color = 0x38C4B5FD
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1 * d
        canvas.drawRoundRect(track, trackH / 2, trackH / 2, paint)
        paint.style = Paint.Style.FILL

        // Because && binds tighter than ||, this reads as "(moving or on, and not OFF) or BAD".
        if (pos > 0f && tone != Tone.OFF || tone == Tone.BAD) {
            // BAD виден всегда, даже в выключенном положении.
            val live = if (tone == Tone.BAD) 0.55f + pos * 0.45f else pos
            paint.shader = LinearGradient(track.left, 0f, track.right, 0f,
                on0, on1, Shader.TileMode.CLAMP)
            paint.alpha = (255 * live).toInt()
            canvas.drawRoundRect(track, trackH / 2, trackH / 2, paint)
            paint.shader = null
            // The shader and alpha are reset because the shared paint is reused for the thumb
            // below.
            paint.alpha = 255
        }

        // Бегунок: тень и сам круг, положение по pos.
        val r = 14 * d
        // The free travel is 66 − 8 − 28 = 30 dp; at pos 0 the thumb centre sits 18 dp from the
        // track's left edge.
        val travel = (trackW - 8 * d - r * 2) * pos
        val cx = track.left + 4 * d + r + travel
        val cy = track.centerY()

        paint.color = 0x55000000
        canvas.drawCircle(cx, cy + 2 * d, r + 0.5f * d, paint)
        // In the OFF tone the thumb stays muted until it has passed the middle of the track.
        paint.color = if (tone == Tone.OFF && pos < 0.5f) 0xFFD9D5F0.toInt() else Color.WHITE
        canvas.drawCircle(cx, cy, r, paint)
    }

    override fun getAccessibilityClassName(): CharSequence = Switch::class.java.name

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        info.isChecked = isOn
    }
}
