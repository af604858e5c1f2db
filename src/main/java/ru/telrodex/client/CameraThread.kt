package ru.telrodex.client

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.Executor

/** Shared background camera thread, started on first use. */
internal object CameraThread {
    /**
     * The thread starts once, on first use of handler or executor, and is never stopped.
     */
    val handler: Handler by lazy {
        val thread = HandlerThread("scan-camera")
        thread.start()
        Handler(thread.looper)
    }
    val executor = Executor { handler.post(it) }
}
