/*
 * Exercises the main screen's exit-country card and its selection sheet against a local
 * ExitApiServer. The server's URL is put in a system property before each test. The profile link
 * holding the server's one registered cid is written to the encrypted file before each activity is
 * built. AllowlistStatus is set to CONNECTED, because the card shows different text when
 * disconnected. The card is read through its views and the sheet through the latest dialog, whose
 * view tree is walked for country rows. idleUntil waits for each asynchronous update.
 */
package ru.telrodex.client

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Issue 7's jobs: the exit country card and sheet against the exit API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ExitCountryTest {
    /**
     * A 32-character hex cid that the server knows. ExitRulesTest uses the same value.
     */
    private val cid = "0123456789abcdef0123456789abcdef"
    private val server = ExitApiServer(settleMs = 200).apply { add(cid) }
    /**
     * Every activity that is built is kept here so teardown can stop and destroy it, including the
     * second one opened with a cid-less link.
     */
    private val opened = ArrayList<ActivityController<AllowlistMainActivity>>()

    @Before fun up() {
        System.setProperty(ExitApi.PROPERTY, server.url)
        AllowlistStatus.set(WlState.CONNECTED)
    }

    @After fun down() {
        // Activities go down before the server closes. The shared status is reset to OFF so the
        // next test starts disconnected.
        opened.forEach { it.pause().stop().destroy() }
        server.close()
        AllowlistStatus.set(WlState.OFF)
    }

    /**
     * The link is written before the activity is built because the screen reads the profile during
     * setup. The default link names the registered cid.
     */
    private fun open(link: String = link(cid = cid)): AllowlistMainActivity {
        EncryptedTextFile(RuntimeEnvironment.getApplication(), "allowlist", 12039).write(link)
        return Robolectric.buildActivity(AllowlistMainActivity::class.java).also { opened += it }.setup().get()
    }


    private fun View.text(id: Int) = findViewById<TextView>(id).text?.toString()
    private fun Activity.text(id: Int) = window.decorView.text(id)

    private fun flagOf(a: AllowlistMainActivity): String {
        val d = a.findViewById<ImageView>(R.id.flag).drawable
        // The flag drawable keeps its FlagSpec in a private field named spec. Reflection reads its
        // code, so this helper depends on that field name.
        return (d.javaClass.getDeclaredField("spec").apply { isAccessible = true }.get(d) as FlagSpec).code
    }

    /**
     * The sheet is taken to be the most recently shown dialog.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()

    /** The country rows of the open sheet: the tappable views that hold a row name. */
    private fun rowViews(): List<View> = buildList {
        fun walk(v: View) {
            // A clickable view that contains a rowName counts as a row and is not searched
            // further. Other view groups are descended into.
            if (v.hasOnClickListeners() && v.findViewById<View>(R.id.rowName) != null) add(v)
            else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(sheet().window!!.decorView)
    }

    /** Shown name → shown subtitle of each row. */
    private fun rows(): Map<String, String?> = rowViews().associate { r ->
        r.text(R.id.rowName)!! to r.findViewById<TextView>(R.id.rowSub)
            .takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    }

    /**
     * first() throws if no row shows that name, which fails the test with no assertion message.
     */
    private fun row(name: String) = rowViews().first { it.text(R.id.rowName) == name }

    @Test fun cardShowsTheCountryAndTheSheetItsChoices() {
        val a = open()
        // The card starts from the server's current country, the Netherlands with flag code nl.
        idleUntil("update") { a.text(R.id.countryName) == "Нидерланды" }
        assertEquals("nl", flagOf(a))
        // The device is paused with Germany chosen, so the two differ until it wakes.
        server.edit(cid) { want = "de"; suspended = true }
        // The card is tapped after the edit, so the sheet's load sees the wanted de and the
        // suspended device.
        a.findViewById<View>(R.id.countryCard).performClick()
        idleUntil("update") { rows()["Германия"] != null }
        // A row whose subtitle view is not visible maps to null, as Sweden does here.
        assertEquals(mapOf("Нидерланды" to "сейчас работает", "Германия" to "выбрано · применяется…",
            "Финляндия" to "⏳ временно недоступна", "Швеция" to null), rows())
        // After that load, the card also shows the wanted country rather than the running one.
        assertEquals("de", flagOf(a))
        assertEquals("Германия", a.text(R.id.countryName))
    }

    @Test fun choosingAnotherCountrySwitchesAndTheSameOrUnavailableOneSaysSo() {
        val a = open()
        a.findViewById<View>(R.id.countryCard).performClick()
        idleUntil("update") { rows().isNotEmpty() }
        // The tapped row reports switching at once, before the server has settled the choice.
        row("Германия").performClick()
        assertEquals("переключаемся…", rows()["Германия"])
        val toast = { sheet().findViewById<TextView>(R.id.sheetToast).text.toString() }
        // Success is reported first in the sheet's toast, and the card follows afterwards.
        idleUntil("update") { toast() == "Готово: выход теперь — 🇩🇪 Германия" }
        idleUntil("update") { a.text(R.id.countryName) == "Германия" }
        assertEquals("de", flagOf(a))
        // Choosing the already selected country, or an unavailable one, is answered in the sheet's
        // toast.
        row("Германия").performClick()
        assertEquals("Эта страна уже выбрана", toast())
        row("Финляндия").performClick()
        assertEquals("Эта страна временно недоступна", toast())
    }

    @Test fun serverDownOrLinkWithoutCidExplainsWhy() {
        // With the server closed and the status OFF, the card first asks the user to connect. Only
        // once CONNECTED does it report that the server cannot be reached.
        server.close()
        AllowlistStatus.set(WlState.OFF)
        val a = open()
        val sub = { a.text(R.id.countrySub) }
        idleUntil("update") { sub() == "Подключитесь, чтобы выбрать страну" }
        AllowlistStatus.set(WlState.CONNECTED)
        idleUntil("update") { sub() == "Нет связи с сервером. Попробуйте ещё раз." }
        // A link with no cid gets its own message, ExitText.BAD_LINK.
        val b = open(link(cid = null))
        idleUntil("update") { b.text(R.id.countrySub) == ExitText.BAD_LINK }
    }
}
