/*
 * Events ScanCamera sends to its onEvent callback; Found may arrive once for each decoded frame.
 */
package ru.telrodex.client

import android.util.Size

/** События [ScanCamera]. */
internal sealed class ScanEvent {
    data object Failed : ScanEvent()

    class Found(val text: String) : ScanEvent()

    data object Missing : ScanEvent()

    data object Running : ScanEvent()

    class Sized(val buffer: Size, val sensorOrientation: Int) : ScanEvent()
}
