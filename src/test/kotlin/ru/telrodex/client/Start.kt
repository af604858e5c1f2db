package ru.telrodex.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start. Robolectric is the app's host: this starts the activity that the manifest names as
 * MAIN/LAUNCHER, or, given `-Dlink=belrilix:…`, the one that takes that link as a VIEW intent,
 * and prints what its screen shows. `mvn -q test -Dtest=Start [-Dlink=belrilix:…]`
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(target.packageName, target.name)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, intent)
            .setup().get()
        // The stored profile is read on a worker thread; its result comes back through the looper.
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString().orEmpty()
        println("== ${activity.title}")
        println("${text(R.id.stripTitle)} · ${text(R.id.stripLine)}")
        println("[${text(R.id.gaugeValue).replace('\n', ' ')}] ${text(R.id.gaugeSub)}")
        println("${text(R.id.chLabel)}: ${text(R.id.chValue)} | Сеть: ${text(R.id.netValue)} | " +
            "${text(R.id.pulseLabel)}: ${text(R.id.pulseText)} | " +
            "${text(R.id.sesLabel)}: ${text(R.id.sesValue)} ${text(R.id.sesSub)}")
        println("Страна: ${text(R.id.countryName)} ${text(R.id.countrySub)}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { sheet ->
            fun sheetText(id: Int) = sheet.findViewById<TextView>(id)?.text?.toString().orEmpty()
            println("-- ${sheetText(R.id.sheetTitle)}: ${sheetText(R.id.linkInput)}")
            println(sheetText(R.id.linkStatus))
        }
    }
}
