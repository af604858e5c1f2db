package ru.telrodex.client.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.telrodex.client.AllowlistMainActivity
import ru.telrodex.client.EncryptedTextFile
import ru.telrodex.client.R
import ru.telrodex.client.link

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShotTmpTest {
    @Test fun shot() {
        val saved = System.getProperty("shotSaved") == "1"
        if (saved) EncryptedTextFile(RuntimeEnvironment.getApplication(), "allowlist", 12039).write(link())
        val c = Robolectric.buildActivity(AllowlistMainActivity::class.java).setup()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        val a = c.get()
        fun draw(v: android.view.View, name: String) {
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File("/tmp/b-ui/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        draw(a.window.decorView, "main" + (if (saved) "-saved" else ""))
        a.findViewById<android.view.View>(R.id.menu).performClick()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        draw(ShadowDialog.getLatestDialog().window!!.decorView, "menu")
    }
}
