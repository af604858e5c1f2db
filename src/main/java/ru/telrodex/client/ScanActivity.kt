/*
 * Runs a screen that gets one QR value, either from a live rear-camera preview or from an image
 * the user picks, and returns the accepted link to the caller as a result extra. The camera path
 * follows the lifecycle: onResume checks permission, startCamera opens a ScanCamera once the
 * TextureView surface exists, its events are posted back to the main thread and dispatched by
 * onCamera, and onPause or loss of the surface closes it. The picture path opens the document
 * picker and reads the chosen file on a background executor behind a byte cap, then posts the
 * outcome back. Both paths end in take, whose done flag lets only the first accepted value finish
 * the activity. The note view is shared: say shows a timed message and showIdleNote restores the
 * hint.
 */
package ru.telrodex.client

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import kotlin.math.max
import ru.telrodex.client.ui.SpaceBackground

/**
 * Reads a QR code from the rear camera or from a picked picture and returns
 * the link it carries as [EXTRA_LINK].
 */
class ScanActivity : Activity() {

    /**
     * Receives the camera frames. startCamera needs its surfaceTexture to exist, and
     * applyTransform rewrites its transform matrix.
     */
    private lateinit var preview: TextureView
    /**
     * Visible only between a Running event and the next showCover call.
     */
    private lateinit var aim: View
    /**
     * Opaque message layer over the preview, shown until the camera reports Running; showCover can
     * give it a tap action.
     */
    private lateinit var cover: TextView
    private lateinit var note: TextView
    /**
     * Disabled from the start of a picture read until its result is posted, so a second pick
     * cannot start meanwhile.
     */
    private lateinit var pickButton: TextView

    /**
     * Camera events, the delayed idle note, picture results and display changes all run on this
     * handler; onDestroy clears its queue.
     */
    private val main = Handler(Looper.getMainLooper())

    // Camera frames are decoded here, off the main thread.
    private val decoder = Executors.newSingleThreadExecutor()

    /**
     * Non-null from startCamera until stopCamera. It keeps startCamera from opening twice, and
     * event callbacks compare against it to drop events from an instance that was already closed.
     */
    private var camera: ScanCamera? = null
    /**
     * Null until the first Sized event; applyTransform does nothing while it is null.
     */
    private var bufferSize: Size? = null
    /**
     * Used until a Sized event replaces it; applyTransform only checks whether it is a multiple of
     * 180.
     */
    private var sensorOrientation = 90

    /**
     * Set in onResume and cleared in onPause; startCamera returns early while false, so a surface
     * that appears while paused does not open the camera.
     */
    private var resumed = false
    /**
     * Set once take accepts a link; after that take, startCamera and onActivityResult all return
     * early.
     */
    private var done = false
    private var asked = false  // survives rotation, so a denial is not asked again

    // A photo being read, shown instead of the idle hint so that nothing on
    // screen ever claims to be working while it isn't.
    private var reading = false

    // A photo decode is CPU-heavy and can run for a while on a big scan; a single
    // background thread keeps it off the main thread without touching the camera.
    private val pictures = Executors.newSingleThreadExecutor()

    /**
     * A single Runnable instance, so removeCallbacks in say and showIdleNote can cancel a pending
     * restore.
     */
    private val idleNote = Runnable { showIdleNote() }

    // ---- Lifecycle ---------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window and to every view
        // built later.
        setTheme(R.style.Telrodex)
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.setBackgroundDrawable(SpaceBackground(resources.displayMetrics.density))

        // On a fresh start the bundle is null and asked starts false.
        asked = savedInstanceState?.getBoolean(STATE_ASKED) ?: false

        // buildScreen assigns the lateinit views, so it must run before the listener and
        // showIdleNote touch preview and note.
        setContentView(buildScreen())
        // The surface can become available before or after onResume; both paths call startCamera,
        // which returns early until both conditions hold.
        preview.surfaceTextureListener = surfaceListener
        showIdleNote()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putBoolean(STATE_ASKED, asked)
    }

    override fun onResume() {
        super.onResume()
        // Set before startCamera below, which checks it.
        resumed = true
        // Rotation changes reported while resumed rerun applyTransform on the main thread.
        getSystemService(DisplayManager::class.java)
            .registerDisplayListener(displayListener, main)
        // Three cases: granted starts the camera; never asked requests permission once; asked
        // before shows the denied cover. Because asked is kept in the saved state, rotating after
        // a denial goes straight to showDenied.
        if (allowed()) {
            showIdleNote()
            startCamera()
        } else if (!asked) {
            // Set before the request so that an onResume running again while the dialog is pending
            // or after its result does not ask a second time.
            asked = true
            showCover("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043a\u0430\u043c\u0435\u0440\u0435, \u0447\u0442\u043e\u0431\u044b \u0441\u0447\u0438\u0442\u0430\u0442\u044c QR-\u043a\u043e\u0434.")
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        } else {
            showDenied()
        }
    }

    override fun onPause() {
        // Cleared first so any startCamera triggered during the pause returns early.
        resumed = false
        getSystemService(DisplayManager::class.java).unregisterDisplayListener(displayListener)
        // The camera is released whenever the activity is in the background; onResume reopens it.
        stopCamera()
        super.onPause()
    }

    override fun onDestroy() {
        // stopCamera is idempotent: after the first call camera is null and the close is skipped.
        stopCamera()
        // Drops the pending idle note and any posted camera or picture results.
        main.removeCallbacksAndMessages(null)
        // shutdown accepts no new tasks but lets a running one finish; a picture read still in
        // progress then posts a result that its own isDestroyed check drops.
        decoder.shutdown()
        pictures.shutdown()
        super.onDestroy()
    }

    // ---- Preview surface ---------------------------------------------------

    private val surfaceListener = object : TextureView.SurfaceTextureListener {
        // Returns early unless the activity is resumed, permitted and has no camera yet.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            startCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            // Keeps the texture's buffer at the camera size taken from Sized; does nothing before
            // that event.
            bufferSize?.let { texture.setDefaultBufferSize(it.width, it.height) }
            applyTransform()
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            // The camera is closed before the texture it draws into goes away.
            stopCamera()
            // Released on the camera thread rather than here.
            CameraThread.handler.post { texture.release() }
            // Returning false tells TextureView not to release the texture itself; the post above
            // does it.
            return false
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    // ---- Display rotation -------------------------------------------------

    private val displayListener = object : DisplayManager.DisplayListener {
        // Any display change, whatever its id, refits the preview.
        override fun onDisplayChanged(displayId: Int) = applyTransform()
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    // ---- Permission --------------------------------------------------------

    private fun allowed(): Boolean =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored.
        if (requestCode != REQ_CAMERA) return

        // The hint depends on whether the camera is allowed now.
        showIdleNote()
        // After a grant the surface may not exist yet; startCamera then returns early, and
        // onSurfaceTextureAvailable starts it later.
        if (allowed()) startCamera() else showDenied()
    }

    // ---- Camera ------------------------------------------------------------

    private fun startCamera() {
        // Null until the TextureView is attached and laid out.
        val texture = preview.surfaceTexture ?: return
        // The camera != null check keeps two ScanCamera instances from running at once.
        if (!resumed || done || camera != null || !allowed()) return

        // Shown until the camera reports that it is running.
        showCover("\u041a\u0430\u043c\u0435\u0440\u0430 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f\u2026")

        // The callback receives the reporting instance along with the event and may be called off
        // the main thread, so it posts to main. The identity check drops events from any camera
        // other than the current one.
        val started = ScanCamera(
            getSystemService(CameraManager::class.java),
            texture,
            decoder,
        ) { from, event ->
            // A frame caught from the camera we just closed must not resurrect it.
            main.post { if (camera === from && !isFinishing && !isDestroyed) onCamera(event) }
        }
        // startCamera runs on the main thread and every event is posted there, so an event raised
        // during open() runs after camera has been set below.
        started.open()
        camera = started
    }

    private fun stopCamera() {
        camera?.close()
        camera = null
    }

    /**
     * Dispatches one camera event on the main thread.
     */
    private fun onCamera(event: ScanEvent) = when (event) {
        is ScanEvent.Sized -> {
            // Stores the size and orientation applyTransform needs, then refits right away.
            bufferSize = event.buffer
            sensorOrientation = event.sensorOrientation
            applyTransform()
        }
        ScanEvent.Running -> {
            // The live preview replaces the cover, and the aim overlay appears.
            cover.visibility = View.GONE
            aim.visibility = View.VISIBLE
        }
        is ScanEvent.Found -> take(event.text)
        // Closes the camera and shows a cover with no tap action; the picture button stays usable.
        ScanEvent.Missing -> {
            stopCamera()
            showCover("\u041d\u0430 \u044d\u0442\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435\u0442 \u0437\u0430\u0434\u043d\u0435\u0439 \u043a\u0430\u043c\u0435\u0440\u044b. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u0441 QR-\u043a\u043e\u0434\u043e\u043c.")
        }
        // The cover's tap calls startCamera again, which can proceed because stopCamera has just
        // cleared camera.
        ScanEvent.Failed -> {
            stopCamera()
            showCover("\u041a\u0430\u043c\u0435\u0440\u0430 \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e, \u043e\u043d\u0430 \u0437\u0430\u043d\u044f\u0442\u0430 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u043c.\n\n\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0437\u0434\u0435\u0441\u044c, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043f\u0440\u043e\u0431\u043e\u0432\u0430\u0442\u044c \u0435\u0449\u0451 \u0440\u0430\u0437, \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u0441 QR-\u043a\u043e\u0434\u043e\u043c.") { startCamera() }
        }
    }

    /**
     * Fits the camera buffer to the preview: fills the view while keeping the
     * buffer's aspect ratio, and undoes the display rotation.
     */
    private fun applyTransform() {
        // Nothing to fit until the camera has reported its buffer size.
        val size = bufferSize ?: return
        val viewWidth = preview.width.toFloat()
        val viewHeight = preview.height.toFloat()
        // Zero before the first layout; onSurfaceTextureSizeChanged calls this again later.
        if (viewWidth <= 0 || viewHeight <= 0) return

        // A sensor at 90 or 270 degrees swaps the buffer's sides: a 1920x1080 buffer at 90 gives
        // bufferWidth 1080 and bufferHeight 1920.
        val swap = sensorOrientation % 180 != 0
        val bufferWidth = if (swap) size.height.toFloat() else size.width.toFloat()
        val bufferHeight = if (swap) size.width.toFloat() else size.height.toFloat()

        // At 90 and 270 degrees the buffer's sides are swapped on screen.
        val rotation = displayRotation()
        val landscape = rotation == Surface.ROTATION_90 ||
            rotation == Surface.ROTATION_270
        val displayWidth = if (landscape) bufferHeight else bufferWidth
        val displayHeight = if (landscape) bufferWidth else bufferHeight

        // Taking the larger ratio fills the view and crops the overflow. With a 1000x1000 view and
        // a 1080x1920 display size, scale = max(0.926, 0.521) = 0.926, so the image is about
        // 1000x1778 and its top and bottom are clipped by the frame.
        val scale = max(viewWidth / displayWidth, viewHeight / displayHeight)
        val cx = viewWidth / 2f
        val cy = viewHeight / 2f

        // TextureView stretches the buffer to the view's bounds by default; mapping the view rect
        // onto a buffer-sized rect around the centre undoes that stretch before scaling.
        val matrix = Matrix()
        matrix.setRectToRect(
            RectF(0f, 0f, viewWidth, viewHeight),
            RectF(
                cx - bufferWidth / 2f, cy - bufferHeight / 2f,
                cx + bufferWidth / 2f, cy + bufferHeight / 2f,
            ),
            Matrix.ScaleToFit.FILL,
        )
        // Scaling about the centre keeps the crop symmetric.
        matrix.postScale(scale, scale, cx, cy)
        // Surface rotation constants run 0 to 3, so this rotates by 0, -90, -180 or -270 degrees
        // to undo the display rotation.
        matrix.postRotate(-90f * rotation, cx, cy)
        preview.setTransform(matrix)
    }

    /**
     * From API 30 the activity's display may be null, which is treated as ROTATION_0; older
     * releases use the default display.
     */
    private fun displayRotation(): Int =
        if (Build.VERSION.SDK_INT >= 30) display?.rotation ?: Surface.ROTATION_0
        else @Suppress("DEPRECATION") windowManager.defaultDisplay.rotation

    // ---- A picture ---------------------------------------------------------

    private fun pickPicture() {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
        // readPicture needs.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
        try {
            // The result arrives in onActivityResult under REQ_PICTURE.
            startActivityForResult(intent, REQ_PICTURE)
        } catch (e: ActivityNotFoundException) {
            // No app can handle the intent; the error shows in the note and the idle hint returns
            // after the delay.
            say("\u041d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u0432\u044b\u0431\u043e\u0440\u0430 \u0444\u0430\u0439\u043b\u043e\u0432", COLOR_ERROR)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, a cancelled pick, a missing uri, or a result that arrives after a
        // link was already accepted are all ignored.
        if (requestCode != REQ_PICTURE || resultCode != RESULT_OK || uri == null || done) return

        // With reading set, showIdleNote shows the reading hint instead of the camera hint.
        reading = true
        pickButton.isEnabled = false
        showIdleNote()

        // The read and decode run on the pictures thread; only the posted block touches views.
        pictures.execute {
            val read = readPicture(uri)
            // ScanActivity can be destroyed (rotation or task switch) while
            // `readPicture` grinds through a multi-megapixel source; `take()`
            // would then call `setResult`+`finish` on a ghost instance. Check
            // the lifecycle explicitly before `take()`.
            main.post {
                if (isFinishing || isDestroyed) return@post
                // Reset only on a live instance; a destroyed one has no screen left to restore.
                reading = false
                pickButton.isEnabled = true
                // Each outcome gets its own message, in the warning or error color, through say.
                when (read) {
                    is Picture.Text -> take(read.text)
                    Picture.NoCode -> say("\u041d\u0430 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0435 \u043d\u0435 \u043d\u0430\u0448\u043b\u0438 QR-\u043a\u043e\u0434", COLOR_WARN)
                    Picture.TooBig -> say("\u0424\u0430\u0439\u043b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439: \u043d\u0443\u0436\u043d\u0430 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0430 \u0434\u043e 15 \u041c\u0411", COLOR_WARN)
                    Picture.Unreadable -> say("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u044d\u0442\u0443 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443", COLOR_ERROR)
                }
            }
        }
    }

    /** Why a picture did or did not give up its code — each failure reads differently to the user. */
    private sealed class Picture {
        /**
         * The raw decoded string, not yet checked; take decides whether it is acceptable.
         */
        class Text(val text: String) : Picture()
        data object NoCode : Picture()
        data object Unreadable : Picture()
        /** Larger than [MAX_FILE]. */
        data object TooBig : Picture()
    }

    /**
     * Decode the picked image and look for a QR code in it.
     *
     * The picture is read twice on purpose: the first pass only takes the size,
     * which is enough both to reject a huge file outright and to pick how much
     * to shrink on the second pass. Decoding at the final size in one go would
     * mean holding the full image in memory just to learn that it was too big.
     */
    private fun readPicture(uri: Uri): Picture = try {
        // With inJustDecodeBounds the decoder only fills outWidth and outHeight and allocates no
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }

        // A picker may hand over the whole file anyway, so the stream itself is
        // capped as well — the declared size can be missing or simply a lie.
        val declared = contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { it.length } ?: -1L
        // The stream is closed by use after the bounds pass. Capped sets exceeded before it
        // throws, so the flag records an overrun whether or not the decoder lets the exception
        // through; if the exception escapes, the outer catch returns Unreadable.
        val measured = contentResolver.openInputStream(uri)?.let { Capped(it, MAX_FILE) }
            ?.also { capped -> capped.use { BitmapFactory.decodeStream(it, null, bounds) } }

        // declared is -1 when no descriptor is returned, and AssetFileDescriptor also reports an
        // unknown length as -1; that never exceeds the cap, so such files rely on the stream count
        // alone. The size check comes first, so an overrun is reported as TooBig even when the
        // bounds are also missing.
        if (declared > MAX_FILE || measured?.exceeded == true) {
            Picture.TooBig
        } else if (measured == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            // The picker handed over something that is not an image at all.
            Picture.Unreadable
        } else {
            // Second pass, shrunk by the sample size QrDecode picks from the measured bounds.
            decodePicture(uri, QrDecode.sampleSize(bounds.outWidth, bounds.outHeight))
        }
    } catch (e: Exception) {
        // Covers any failure from the resolver, the decoder or the cap's IOException.
        Picture.Unreadable
    } catch (e: OutOfMemoryError) {
        // A decompression bomb: a few bytes of file that claim an image far
        // bigger than any memory this phone has.
        Picture.Unreadable
    }

    /**
     * Opens the uri a second time and decodes pixels at the given sample size behind a fresh cap.
     */
    private fun decodePicture(uri: Uri, sample: Int): Picture {
        val stream = contentResolver.openInputStream(uri) ?: return Picture.Unreadable
        val capped = Capped(stream, MAX_FILE)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            // ARGB_8888 makes getPixels return the 32-bit ARGB ints that QrDecode.fromArgb
            // receives.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // use closes the stream once decoding returns or throws.
        val bitmap = capped.use { BitmapFactory.decodeStream(it, null, opts) }
        return try {
            // A file that grows between the two reads must still be refused.
            when {
                // Checked before the bitmap, so an overrun is reported as TooBig even if the
                // decoder returned a partial image.
                capped.exceeded -> Picture.TooBig
                bitmap == null -> Picture.Unreadable
                else -> {
                    // One bulk copy to an int[], not a per-pixel bitmap.getPixel() JNI call.
                    val pixels = IntArray(bitmap.width * bitmap.height)
                    // The array holds width*height ints; a 2000x1500 bitmap needs 3,000,000 of
                    // them, about 12 MB.
                    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    QrDecode.fromArgb(pixels, bitmap.width, bitmap.height)
                        ?.let { Picture.Text(it) }
                        ?: Picture.NoCode
                }
            }
        } finally {
            // The pixel memory is freed on every path, including an exception from QrDecode, which
            // then reaches readPicture's catch as Unreadable.
            bitmap?.recycle()
        }
    }

    /** Accept one scanned value, once, and return the link it carries. */
    private fun take(raw: String) {
        // A second Found event, or a picture result arriving after a link was accepted, is ignored
        // here.
        if (done) return
        // QrDecode.accept returns the link or null; on null the camera keeps running, so later
        // frames can still be tried.
        val link = QrDecode.accept(raw)
        if (link == null) {
            say("\u042d\u0442\u043e \u043d\u0435 QR \u0438\u0437 \u0431\u043e\u0442\u0430", COLOR_WARN)
            return
        }
        // One link, one submit: stop the camera, then hand it back and leave.
        done = true
        stopCamera()
        // The result is set before finish so the caller receives it.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_LINK, link))
        finish()
    }

    // ---- View --------------------------------------------------------------

    /** Show a message in the note for a few seconds, then bring the idle hint back. */
    private fun say(message: CharSequence, color: Int) {
        // Cancelling the pending restore makes the 4-second timer start again from this message.
        main.removeCallbacks(idleNote)
        note.setTextColor(color)
        // The text is replaced only when it differs, so the same message repeated, say once per
        // frame, only extends the timer.
        if (note.text.toString() != message.toString()) note.text = message
        // After 4000 ms the idle hint returns.
        main.postDelayed(idleNote, 4_000)
    }

    private fun showIdleNote() {
        // A restore that is still pending is dropped, since the hint is being shown now.
        main.removeCallbacks(idleNote)
        note.setTextColor(COLOR_HINT)
        // Priority: a picture being read, then camera permission, then the picture-only hint.
        note.text = when {
            reading -> "\u0427\u0438\u0442\u0430\u0435\u043c \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443\u2026"
            allowed() -> "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u043d\u0430 QR-\u043a\u043e\u0434 \u0438\u0437 \u0431\u043e\u0442\u0430"
            else -> "\u041c\u043e\u0436\u043d\u043e \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u0441 QR-\u043a\u043e\u0434\u043e\u043c"
        }
    }

    /** Camera permission is denied; only a picked picture can be used. */
    private fun showDenied() = showCover("\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043a\u0430\u043c\u0435\u0440\u0435, \u043f\u043e\u044d\u0442\u043e\u043c\u0443 \u043d\u0430\u0432\u0435\u0441\u0442\u0438 \u0435\u0451 \u043d\u0430 QR-\u043a\u043e\u0434 \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0441\u044f.\n\n\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u0434\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u0441 QR-\u043a\u043e\u0434\u043e\u043c.")

    /**
     * Shows a message over the frame and hides the aim; with no onTap the cover gets no listener
     * and is neither clickable nor focusable.
     */
    private fun showCover(text: String, onTap: (() -> Unit)? = null) {
        aim.visibility = View.GONE
        cover.text = text
        cover.visibility = View.VISIBLE
        cover.setOnClickListener(onTap?.let { action -> View.OnClickListener { action() } })
        cover.isClickable = onTap != null
        cover.isFocusable = onTap != null
    }

    private fun buildScreen(): View {
        val density = resources.displayMetrics.density
        // Converts dp to pixels, truncating: at density 2.75, dp(48) is 132.
        fun dp(n: Int) = (n * density).toInt()

        // These assignments fill the lateinit fields that the rest of the class relies on.
        preview = TextureView(this)

        // Hidden until the camera reports Running.
        aim = AimView(this).apply { visibility = View.GONE }

        // The status note sits on top of the frame so that an error reads as
        // being *about* the camera rather than wrapping a dead viewfinder.
        cover = TextView(this).apply {
            // The opaque background hides the preview underneath while a message is up.
            setBackgroundColor(0xFF07060F.toInt())
            setTextColor(COLOR_TEXT)
            textSize = 15f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.15f)
            setPadding(dp(24), dp(12), dp(24), dp(12))
        }

        // clipToOutline with a rounded GradientDrawable background clips the preview and the cover
        // to the rounded corners.
        val frame = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                cornerRadius = 20 * density
                setColor(0xFF07060F.toInt())
            }
            clipToOutline = true
            // Children added later draw on top: preview, then aim, then cover.
            addView(preview, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
            addView(aim, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
            addView(cover, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
        }

        note = TextView(this).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            // A fixed line count (one in landscape, two otherwise) keeps the note's height steady
            // as its text changes.
            setLines(if (resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE) 1 else 2)
            // Accessibility services announce changes to the note without interrupting current
            // speech.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

        // The four-argument constructor applies the button style as its default style resource.
        pickButton = TextView(this, null, 0, R.style.MxButton).apply {
            text = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u0441 QR"
            textSize = 14f
            minHeight = dp(48)
            setOnClickListener { pickPicture() }
        }

        // finish without setResult returns RESULT_CANCELED to the caller.
        val ghost = TextView(this, null, 0, R.style.MxGhost).apply {
            text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"
            minHeight = dp(48)
            setOnClickListener { finish() }
        }

        val landscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        val picture = LinearLayout(this).apply {
            orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            // Side by side in landscape, stacked otherwise.
            if (landscape) {
                // Width 0 with weight 1 on both gives two equal halves.
                addView(pickButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                addView(ghost, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    .apply { leftMargin = dp(10) })
            } else {
                addView(pickButton, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(ghost, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(10) })
            }
        }

        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))

            addView(TextView(context).apply {
                text = "\u0421\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 QR-\u043a\u043e\u0434\u0430"
                textSize = 18f
                setTextColor(0xFFE9E6FF.toInt())
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))

            // The frame takes whatever height the other rows leave.
            addView(frame, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ).apply { topMargin = dp(10) })

            addView(note, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    topMargin = dp(10)
                    bottomMargin = dp(10)
                })

            // In landscape the row is fixed at 48dp high so the frame keeps the rest of the
            // height.
            addView(picture, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (landscape) dp(48) else ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // fitsSystemWindows pads the root so the panel stays clear of the system bars.
        return FrameLayout(this).apply {
            fitsSystemWindows = true
            addView(panel, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * A stream that refuses to be read past a cap. Used for the picked file,
     * which can be any size at all and whose declared size is not to be trusted.
     */
    private class Capped(stream: InputStream, private val limit: Long) : FilterInputStream(stream) {
        /**
         * Total bytes passed on by read and skip.
         */
        private var count = 0L
        /**
         * Readable from outside; only add sets it.
         */
        var exceeded = false
            private set

        /**
         * -1 (end of stream) is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) add(1) }

        /**
         * Only positive counts are added; 0 and -1 leave the total unchanged.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) add(it.toLong()) }

        /**
         * The skipped bytes count the same as bytes read.
         */
        override fun skip(n: Long): Long = super.skip(n).also { add(it) }

        // Skipping instead of reading is the same bytes passing the limit, so it
        // is counted too.
        private fun add(n: Long) {
            count += n
            // With the 15 MiB limit (15,728,640 bytes), the read that brings count to 15,728,641
            // sets exceeded and throws.
            if (count > limit) {
                exceeded = true
                throw IOException("too big")
            }
        }

        /**
         * With no mark there is no reset to move the position back, so count stays a plain total
         * of bytes consumed.
         */
        override fun markSupported(): Boolean = false
    }

    companion object {
        /**
         * ARGB color ints: COLOR_TEXT for the cover, COLOR_HINT for the idle note, COLOR_ERROR and
         * COLOR_WARN for say.
         */
        private const val COLOR_TEXT = 0xFFC9C3EE.toInt()
        private const val COLOR_HINT = 0xFF9C95C9.toInt()
        private const val COLOR_ERROR = 0xFFFCA5A5.toInt()
        private const val COLOR_WARN = 0xFFFBBF24.toInt()

        /**
         * Bundle key for the asked flag.
         */
        private const val STATE_ASKED = "asked"

        /**
         * Checked in onActivityResult; it differs from REQ_CAMERA.
         */
        private const val REQ_PICTURE = 2

        // Far more than any QR code needs, and far less than what would do harm
        // to open in memory — even as a bounds-only decode.
        private const val MAX_FILE = 15L shl 20  // 15 MiB

        /**
         * Checked in onRequestPermissionsResult.
         */
        private const val REQ_CAMERA = 1

        /** Result extra with the accepted link. */
        const val EXTRA_LINK = "link"
    }
}
