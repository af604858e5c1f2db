package ru.telrodex.client

import android.content.Context
import android.graphics.drawable.Drawable

/** Builds a drawable for a flag from its spec (see FlagSpecs). */
object FlagDrawable {

    /**
     * The spec comes from FlagSpecs, and the drawable also receives the display density.
     */
    fun of(context: Context, cc: String, label: String = ""): Drawable =
        FlagSpecDrawable(
            FlagSpecs.of(cc, label),
            context.resources.displayMetrics.density,
        )
}
