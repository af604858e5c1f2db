package ru.telrodex.client

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbgScratchTest {
    @Test fun dbg() {
        val app = RuntimeEnvironment.getApplication()
        val f = File(app.cacheDir, "x.png")
        val b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        f.outputStream().use { println("compress=" + b.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("bytes=" + f.length() + " head=" + f.readBytes().take(16))
        val uri = Uri.fromFile(f)
        try { println("afd len=" + app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }) } catch (e: Throwable) { e.printStackTrace() }
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try { app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }; println("bounds=" + o.outWidth + "x" + o.outHeight) } catch (e: Throwable) { e.printStackTrace() }
        try {
            val o3 = BitmapFactory.Options().apply { inSampleSize = 1; inPreferredConfig = Bitmap.Config.ARGB_8888 }
            val bm = object : java.io.FilterInputStream(app.contentResolver.openInputStream(uri)!!) {}.use { BitmapFactory.decodeStream(it, null, o3) }
            println("full=" + bm?.width)
            val px = IntArray(bm!!.width * bm.height); bm.getPixels(px, 0, bm.width, 0, 0, bm.width, bm.height)
            println("px0=" + Integer.toHexString(px[0]) + " qr=" + QrDecode.fromArgb(px, bm.width, bm.height))
            bm.recycle()
        } catch (e: Throwable) { e.printStackTrace() }
        val t = File(app.cacheDir, "t.txt").apply { writeText("not a picture") }
        val o2 = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        println("txt=" + t.inputStream().use { BitmapFactory.decodeStream(it, null, o2) } + " " + o2.outWidth)
    }
}
