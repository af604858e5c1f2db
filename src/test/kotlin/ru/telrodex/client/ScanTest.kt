/*
 * Tests the QR scanner activity by answering its document picker with files and by handing its
 * camera preview a surface. The panel helpers find views by child index, so they break if the
 * scanner's layout order changes. pick checks that the scanner asks for ACTION_OPEN_DOCUMENT and
 * returns a file Uri as the picker's result. A good QR ends with the scanner finishing and a link
 * in its result; a refused picture ends with the pick button enabled again and a note that gives
 * the reason. The first test carries the result back to the main screen and checks the saved
 * profile in the store.
 */
package ru.telrodex.client

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** The QR scanner: a picked picture, its failures, and a phone without a back camera. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The scanner's panel: title, camera frame (preview, aim, cover), note, picture buttons. */
    private fun panel(scan: Activity) =
        (scan.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    private fun note(scan: Activity) = panel(scan).getChildAt(2) as TextView
    /**
     * The camera frame is child 1 of the panel; phoneWithoutBackCameraShowsItsCover reads the
     * preview at index 0 and the cover at index 2.
     */
    private fun frame(scan: Activity) = panel(scan).getChildAt(1) as ViewGroup
    /**
     * The pick button is the first child of the button row at index 3.
     */
    private fun pickButton(scan: Activity) = (panel(scan).getChildAt(3) as ViewGroup).getChildAt(0)

    /**
     * Files go in the app's cache dir; also runs the writer on the File before it is returned.
     */
    private fun file(name: String, write: (File) -> Unit) = File(app.cacheDir, name).also(write)

    /**
     * Each call overwrites the same qr.png, so a later call replaces the picture an earlier one
     * wrote.
     */
    private fun qrPng(text: String) = file("qr.png") { f ->
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val bitmap = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until m.height) for (x in 0 until m.width)
            // Set modules are painted opaque black and clear ones opaque white, giving full
            // contrast for the decoder.
            bitmap.setPixel(x, y, if (m[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        // PNG is lossless, so the quality of 100 is not needed to keep the modules exact.
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps «pick a picture» and answers the picker with [file]. */
    private fun pick(scan: Activity, file: File) {
        pickButton(scan).performClick()
        // The request is taken off the shadow's queue, so a second pick reads the next request and
        // not this one.
        val asked = shadowOf(scan).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // RESULT_OK with the file Uri as data is the result the scanner expects from the picker.
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun pictureWithTheLinksQrSavesTheProfile() {
        // This test drives the main screen, which reads the shared AllowlistStatus, so the state
        // is reset here too.
        AllowlistStatus.set(WlState.OFF); AllowlistStatus.setCheck(null); AllowlistStatus.setLive(null)
        val main = Robolectric.buildActivity(AllowlistMainActivity::class.java).setup().get()
        idleUntil("no profile") { main.findViewById<TextView>(R.id.stripTitle).text == "Нет профиля" }
        main.findViewById<View>(R.id.menu).performClick()
        findText(latestDialogView(), "Сканировать QR из бота").performClick()
        // The menu item starts the scanner for a result, and the scanner is built from that same
        // intent so it gets what the main screen sent.
        val asked = shadowOf(main).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(ScanActivity::class.java, asked.intent).setup().get()
        val link = link()
        pick(scan, qrPng(link))
        idleUntil("scanner closed") { scan.isFinishing }
        // The link comes back in EXTRA_LINK.
        assertEquals(link, shadowOf(scan).resultIntent.getStringExtra(ScanActivity.EXTRA_LINK))
        // The scanner's result code and intent are passed to the main screen as the system would
        // deliver them.
        shadowOf(main).receiveResult(asked.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        idleUntil("profile saved") { main.findViewById<TextView>(R.id.stripTitle).text != "Нет профиля" }
        assertEquals("✅ Профиль сохранён. Можно подключаться.", main.findViewById<TextView>(R.id.toast).text)
        // The stored text is the scanned link, unchanged.
        assertEquals(link, EncryptedTextFile(app, "allowlist", 12039).read())
    }

    @Test
    fun eachUnusablePictureShowsItsNote() {
        // As on a device, bytes that are no picture decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Built with no intent, so the scanner is open on its own, without the main screen.
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        fun tryPicture(f: File): String {
            pick(scan, f)
            // An enabled pick button marks the end of reading; the note then holds the reason the
            // picture was refused.
            idleUntil("picture read") { pickButton(scan).isEnabled }
            return note(scan).text.toString()
        }
        // eraseColor(-1) fills every pixel with opaque white, so this is a valid picture with no
        // code on it.
        val blank = file("blank.png") { f ->
            f.outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
                .apply { eraseColor(-1) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertEquals("\u041d\u0430 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0435 \u043d\u0435 \u043d\u0430\u0448\u043b\u0438 QR-\u043a\u043e\u0434",
            tryPicture(blank))
        assertEquals("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u044d\u0442\u0443 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443",
            tryPicture(file("notes.txt") { it.writeText("not a picture") }))
        // A real QR PNG is padded with zero bytes to (15 shl 20) + 1 = 15,728,641 bytes, one byte
        // over the limit, so the size alone is under test.
        val big = file("big.png") { f -> f.writeBytes(qrPng(link()).readBytes().copyOf((15 shl 20) + 1)) }
        assertEquals("\u0424\u0430\u0439\u043b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439: \u043d\u0443\u0436\u043d\u0430 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0430 \u0434\u043e 15 \u041c\u0411",
            tryPicture(big))
        // A QR that is not the bot's is refused, and the scanner stays open.
        assertEquals("\u042d\u0442\u043e \u043d\u0435 QR \u0438\u0437 \u0431\u043e\u0442\u0430",
            tryPicture(qrPng("https://example.org")))
        assertEquals(false, scan.isFinishing)
    }

    @Test
    fun phoneWithoutBackCameraShowsItsCover() {
        // With CAMERA granted, the scanner goes on to its camera lookup, and on this device the
        // lookup finds no back camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // The host draws no hardware layer, so the preview surface is handed over as the system would.
        val preview = frame(scan).getChildAt(0) as TextureView
        val texture = SurfaceTexture(false)
        preview.setSurfaceTexture(texture)
        // The listener is called by hand with a 640 by 480 size once the texture is set on the
        // view.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 480)
        val cover = frame(scan).getChildAt(2) as TextView
        // The cover text is awaited, not read at once, because the camera lookup answers after the
        // surface callback returns.
        idleUntil("no camera cover") {
            cover.text == "\u041d\u0430 \u044d\u0442\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435\u0442 \u0437\u0430\u0434\u043d\u0435\u0439 \u043a\u0430\u043c\u0435\u0440\u044b. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u0441 QR-\u043a\u043e\u0434\u043e\u043c."
        }
        assertEquals(View.VISIBLE, cover.visibility)
    }
}
