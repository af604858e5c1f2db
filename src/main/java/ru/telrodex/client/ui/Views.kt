package ru.telrodex.client.ui

import android.animation.ValueAnimator

/** Включены ли анимации в системе. */
fun animationsOn(): Boolean = ValueAnimator.areAnimatorsEnabled()
