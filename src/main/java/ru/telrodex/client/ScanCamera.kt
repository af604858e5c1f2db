/*
 * Finds the first back-facing camera, picks a frame size, and sends each frame both to the preview
 * texture and to an ImageReader whose Y plane is copied and decoded on the decoder executor. open
 * and close only post work to CameraThread.handler; device and session callbacks are given
 * CameraThread.executor, and frames arrive on the handler. Progress goes out through onEvent:
 * Sized first, Running once the repeating request starts, Found for each decoded text, and Missing
 * or Failed when scanning ends. The busy flag is the only state shared with the decoder thread.
 */
package ru.telrodex.client

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Сканер QR по кадрам задней камеры (Camera2): превью идёт в [texture], плоскость Y
 * каждого кадра YUV_420_888 уходит в [QrDecode] на [decoder].
 */
internal class ScanCamera(
    private val manager: CameraManager,
    private val texture: SurfaceTexture,
    private val decoder: ExecutorService,
    private val onEvent: (ScanCamera, ScanEvent) -> Unit,
) {
    /**
     * Set only by closeNow and never cleared, so a closed instance ignores open and every later
     * callback; scanning again needs a new ScanCamera.
     */
    private var closed = false
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var surface: Surface? = null

    /** Декодер сейчас занят? Кадры камеры при этом просто отбрасываются. */
    private val busy = AtomicBoolean(false)

    /**
     * Exceptions thrown synchronously by openNow, for example from openCamera, become fail.
     */
    fun open() {
        CameraThread.handler.post {
            if (closed) return@post
            try {
                openNow()
            } catch (_: Exception) {
                fail()
            }
        }
    }

    /**
     * Posted like open, so it runs after an open that is already queued.
     */
    fun close() {
        CameraThread.handler.post { closeNow() }
    }

    /** Любое исключение в [action] закрывает камеру через [fail]. */
    private inline fun guarded(action: () -> Unit) {
        try {
            action()
        } catch (_: Exception) {
            fail()
        }
    }

    private fun openNow() {
        // When no id reports a back lens, closeNow runs instead of fail, so only Missing is sent,
        // not Failed as well.
        val back = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        }
        if (back == null) {
            closeNow()
            onEvent(this, ScanEvent.Missing)
            return
        }

        val traits = manager.getCameraCharacteristics(back)
        val map = traits.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        if (map == null) {
            fail()
            return
        }

        // По возможности размер кадра и размер превью совпадают.
        val yuv = (map.getOutputSizes(ImageFormat.YUV_420_888) ?: emptyArray()).toList()
        val view = (map.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()).toList()
        // YUV sizes the preview also supports. With yuv [1920x1080, 1280x720, 640x480] and view
        // [1280x720, 640x480], both is [1280x720, 640x480] and buffer and screen are both
        // 1280x720.
        val both = yuv.filter { it in view }
        val buffer = both.nearest() ?: yuv.nearest() ?: run {
            fail()
            return
        }
        // The preview may differ from the frame size only when no size is shared; then each list
        // picks its own nearest size.
        val screen = (if (both.isEmpty()) view.nearest() else buffer) ?: run {
            fail()
            return
        }
        // Falls back to 90 degrees when the characteristic is absent.
        val orientation = traits.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // First supported mode in this order; null when none is supported or the key is missing,
        // and then the request leaves the AF mode unset.
        val focus = traits.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.let { supported ->
            listOf(
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraCharacteristics.CONTROL_AF_MODE_AUTO,
            ).firstOrNull { it in supported }
        }

        // Reported before the camera opens, so the receiver can size the preview from screen and
        // orientation.
        onEvent(this, ScanEvent.Sized(screen, orientation))

        // Holds at most two images; onFrame uses acquireLatestImage, so older pending frames are
        // skipped.
        val captures = ImageReader.newInstance(
            buffer.width, buffer.height, ImageFormat.YUV_420_888, 2,
        )
        reader = captures
        captures.setOnImageAvailableListener({ onFrame(it) }, CameraThread.handler)

        manager.openCamera(back, CameraThread.executor, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // close may have run while openCamera was pending; the device was never stored, so
                // it is closed here.
                if (closed) {
                    camera.close()
                    return
                }
                device = camera
                guarded { start(camera, captures, screen, focus) }
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                fail()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                fail()
            }
        })
    }

    private fun start(
        camera: CameraDevice,
        captures: ImageReader,
        screen: Size,
        focus: Int?,
    ) {
        // Must come before the Surface is created, so the preview buffers use the chosen size.
        texture.setDefaultBufferSize(screen.width, screen.height)
        val preview = Surface(texture)
        surface = preview

        // One repeating request targets both surfaces, so every frame reaches the preview and the
        // reader.
        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(preview)
            addTarget(captures.surface)
            if (focus != null) set(CaptureRequest.CONTROL_AF_MODE, focus)
        }.build()

        val callback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(created: CameraCaptureSession) {
                // Closed while configuring: the session is not stored and no request is started.
                if (closed) {
                    return
                }
                session = created
                guarded {
                    created.setRepeatingRequest(request, null, CameraThread.handler)
                    onEvent(this@ScanCamera, ScanEvent.Running)
                }
            }

            override fun onConfigureFailed(failed: CameraCaptureSession) {
                fail()
            }
        }

        camera.createCaptureSession(
            SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                listOf(OutputConfiguration(preview), OutputConfiguration(captures.surface)),
                CameraThread.executor,
                callback,
            ),
        )
    }

    /** Буфер для копии плоскости Y, переиспользуется между кадрами. */
    private var frame = ByteArray(0)

    /**
     * Runs on CameraThread.handler, as registered in openNow.
     */
    private fun onFrame(from: ImageReader) {
        if (closed) return

        val image = try {
            from.acquireLatestImage()
        } catch (_: IllegalStateException) {
            // Читатель уже закрыт.
            null
        } ?: return

        // use closes the image on every path, including the early return, which frees a reader
        // slot.
        image.use {
            // Пока декодер занят предыдущим кадром, новые кадры пропускаются.
            if (!busy.compareAndSet(false, true)) return

            try {
                val plane = it.planes[0]
                val crop = it.cropRect
                val width = it.width
                val height = it.height
                val rowStride = plane.rowStride

                // The buffer is rewound and copied whole into frame. frame is reallocated only
                // when its size changes, and it is overwritten only after busy is won again, which
                // happens once the previous decode has finished.
                val source = plane.buffer.apply { rewind() }
                if (frame.size != source.remaining()) frame = ByteArray(source.remaining())
                source.get(frame)
                val luminance = frame

                // Found is delivered on the decoder's thread, not the camera thread.
                decoder.execute {
                    val text = try {
                        QrDecode.fromLuminance(
                            luminance, width, height, rowStride,
                            crop.left, crop.top, crop.width(), crop.height(),
                        )
                    } finally {
                        // Cleared even when decoding throws, so one bad frame does not stop all
                        // later ones.
                        busy.set(false)
                    }
                    if (text != null) onEvent(this@ScanCamera, ScanEvent.Found(text))
                }
            } catch (_: RuntimeException) {
                // A RuntimeException before the task is queued, such as a rejection by a shut-down
                // executor, drops this frame and releases busy.
                busy.set(false)
            } catch (e: Throwable) {
                // Other throwables also release busy but then propagate.
                busy.set(false)
                throw e
            }
        }
    }

    /**
     * Returns once closed, so several failing callbacks report Failed only once.
     */
    private fun fail() {
        if (closed) return
        closeNow()
        onEvent(this, ScanEvent.Failed)
    }

    private fun closeNow() {
        // Set first, so callbacks that arrive while closing see it and stop.
        closed = true
        // Каждое закрытие отдельно: исключение в одном не оставляет остальные открытыми.
        quietly { session?.close() }
        quietly { device?.close() }
        quietly { reader?.close() }
        quietly { surface?.release() }
        // With the fields cleared, a repeated closeNow closes nothing again.
        session = null; device = null; reader = null; surface = null
    }

    private inline fun quietly(action: () -> Unit) {
        try {
            action()
        } catch (_: Exception) {
        }
    }

    /** Ближайший к 1280x720 размер, по возможности не больше 1920x1080; null для пустого списка. */
    private fun List<Size>.nearest(): Size? = filter { it.width <= 1920 && it.height <= 1080 }
        .ifEmpty { this }
        .minByOrNull { abs(it.width - 1280) + abs(it.height - 720) }
}
