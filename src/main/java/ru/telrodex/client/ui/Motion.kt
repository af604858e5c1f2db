package ru.telrodex.client.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import kotlin.math.PI
import kotlin.math.cos

/**
 * The shared animation clock of the custom views. A view draws its frame from [now] and asks for
 * the next one with [next]; only attached views get frames, and none while the screen is paused
 * or the system has animations off.
 */
object Motion {
    private val main = Handler(Looper.getMainLooper())
    private val attached = mutableSetOf<View>()

    /** Views with a frame already asked for, so repeated asks never stack up. */
    private val pending = mutableSetOf<View>()

    /** Paused until the screen's first resume. */
    private var paused = true

    /** True while frames may run: the screen is resumed and animations are on. */
    val on: Boolean get() = !paused && animationsOn()

    /** Frame time in ms, on the uptime clock. */
    fun now(): Long = SystemClock.uptimeMillis()

    /** A smooth 0..1..0 wave over [periodMs]: 0 at the start of each period, 1 at its middle. */
    fun wave(now: Long, periodMs: Long): Float {
        val p = (now % periodMs).toFloat() / periodMs
        return 0.5f - 0.5f * cos(2f * PI.toFloat() * p)
    }

    /** Redraws [view] after [delayMs], unless frames are off or the view left the window. */
    fun next(view: View, delayMs: Long) {
        if (!on || view !in attached || !pending.add(view)) return
        main.postDelayed({
            pending.remove(view)
            if (on && view in attached) view.invalidate()
        }, delayMs)
    }

    fun attach(view: View) {
        attached.add(view)
    }

    fun detach(view: View) {
        attached.remove(view); pending.remove(view)
    }

    /** The screen is back: every attached view draws again, which restarts its frames. */
    fun resume() {
        paused = false
        attached.forEach { it.invalidate() }
    }

    /** The screen left: asked frames are dropped and no new ones run. */
    fun pause() {
        paused = true
        main.removeCallbacksAndMessages(null)
        pending.clear()
    }
}
