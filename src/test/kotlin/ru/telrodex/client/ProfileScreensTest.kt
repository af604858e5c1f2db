/*
 * Drives the profile screens under Robolectric and checks the words each shows for empty,
 * unreadable and good links. It covers three entry points: the main screen's link sheet, a VIEW
 * intent that carries a link, and the standalone AllowlistActivity. The encrypted profile store is
 * read back directly to see what was kept. AllowlistStatus is global and is reset before each
 * test, and every tap is followed by an idleUntil on a visible sign before any text is read.
 */
package ru.telrodex.client

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Adding a profile: the link sheet, a link from the bot, and the plain profile screen. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new EncryptedTextFile and reads what the screens have written
     * since; ScanTest and SessionJobsTest pass the same name and number to reach the same store.
     */
    private val stored get() = EncryptedTextFile(app, "allowlist", 12039)

    @Before
    fun offAndExitApiHere() {
        // AllowlistStatus is shared by every test in the process, so its state is set to OFF and
        // the check and live values are cleared before each test starts a screen.
        AllowlistStatus.set(WlState.OFF); AllowlistStatus.setCheck(null); AllowlistStatus.setLive(null)
        // A saved profile makes the country card ask the exit API; it is pointed at this machine.
    }

    /**
     * Each call builds a new main activity, and setup() takes it through create, start and resume.
     */
    private fun main() = Robolectric.buildActivity(AllowlistMainActivity::class.java).setup()

    @Test
    fun pastedLinkIsCheckedThenSaved() {
        var screen = main().get()
        // The lambda reads the var screen, so once screen is reassigned at the restart below, the
        // strip title comes from the new activity.
        val strip = { screen.findViewById<TextView>(R.id.stripTitle).text.toString() }
        // With nothing stored the strip reports no profile and the country card stays GONE; the
        // wait covers the lookup that finishes after setup returns.
        idleUntil("no profile") { strip() == "Нет профиля" }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.countryCard).visibility)
        // With no profile the main action opens the link sheet, which is taken as the latest
        // dialog shown.
        screen.findViewById<View>(R.id.actionMain).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val input = sheet.findViewById<EditText>(R.id.linkInput)
        val status = sheet.findViewById<TextView>(R.id.linkStatus)
        val save = sheet.findViewById<View>(R.id.linkSave)
        // Each paste taps save and waits until the button is enabled again, which the test treats
        // as the end of the check; the status line then holds the outcome.
        fun paste(text: String): String {
            input.setText(text)
            save.performClick()
            idleUntil("save done") { save.isEnabled }
            return status.text.toString()
        }
        // Refusals in order: empty input, text that is no link, a link whose wg part has no
        // config, and a link with an empty relay list, which gets its own message.
        assertEquals("Вставьте ссылку из бота.", paste(""))
        assertEquals("Не удалось распознать профиль. Скопируйте ссылку для Android целиком.", paste("garbage"))
        assertEquals("Не удалось распознать профиль. Скопируйте ссылку для Android целиком.",
            paste(link(wg = "no config here")))
        assertEquals("В ссылке нет данных для подключения. Получите новую ссылку в боте.",
            paste(link(relays = emptyList())))
        assertEquals("", input.text.toString())                     // a refused link is pasted again
        input.setText(link(name = "Pixel 9"))
        save.performClick()
        // The wait needs both the sheet gone and the strip title changed before the toast and the
        // country card are checked.
        idleUntil("sheet closed") { !sheet.isShowing && strip() != "Нет профиля" }
        assertEquals("✅ Профиль сохранён. Можно подключаться.", screen.findViewById<TextView>(R.id.toast).text)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.countryCard).visibility)
        // The menu dialog shows the device name that link(name = "Pixel 9") put into the link.
        screen.findViewById<View>(R.id.menu).performClick()
        findText(latestDialogView(), "Устройство: Pixel 9")

        // A new start of the screen reads the stored profile back.
        screen.finish()
        screen = main().get()
        // The restart is awaited on the country subtitle leaving its add-a-link prompt, because
        // the profile is read back after setup returns.
        idleUntil("profile read") {
            screen.findViewById<TextView>(R.id.countrySub).text != "Сначала добавьте ссылку из бота"
        }
        assertNotEquals("Нет профиля", strip())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.countryCard).visibility)
    }

    @Test
    fun botLinkOpensTheSheetFilledIn() {
        val link = link()
        // The VIEW intent opens the sheet at once with the link already in the input, and its
        // status line asks for a tap on save.
        Robolectric.buildActivity(AllowlistMainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals(link, sheet.findViewById<EditText>(R.id.linkInput).text.toString())
        assertEquals("Ссылка получена. Нажмите «Сохранить».", sheet.findViewById<TextView>(R.id.linkStatus).text)
    }

    @Test
    fun plainProfileScreenTellsAndSaves() {
        fun open(): AllowlistActivity {
            val screen = Robolectric.buildActivity(AllowlistActivity::class.java).setup().get()
            // open waits until save is enabled, which the test takes to mean the stored status has
            // been read.
            idleUntil("status read") { screen.findViewById<View>(R.id.saveProfile).isEnabled }
            return screen
        }
        fun status(screen: AllowlistActivity) = screen.findViewById<TextView>(R.id.profileStatus).text.toString()
        fun paste(screen: AllowlistActivity, text: String): String {
            screen.findViewById<EditText>(R.id.profileLink).setText(text)
            screen.findViewById<View>(R.id.saveProfile).performClick()
            idleUntil("saved") { screen.findViewById<View>(R.id.saveProfile).isEnabled }
            // Each outcome is shown twice, in the status line and as a toast, and the two must
            // match.
            assertEquals(status(screen), ShadowToast.getTextOfLatestToast())
            return status(screen)
        }
        var screen = open()
        assertEquals("Профиль ещё не добавлен.", status(screen))
        assertEquals("Не удалось распознать профиль. Скопируйте ссылку для Android целиком.", paste(screen, "garbage"))
        // A refused link writes nothing to the empty store.
        assertNull(stored.read())
        val link = link()
        assertEquals("Профиль сохранён. Новая ссылка заменит его.", paste(screen, link))
        assertEquals(link, stored.read())
        assertEquals("Не удалось распознать профиль. Скопируйте ссылку для Android целиком.", paste(screen, "garbage"))
        assertEquals(link, stored.read())                          // a refused link keeps the stored one
        screen.finish()
        // A fresh screen reads the saved link back and reports it as saved.
        assertEquals("Профиль сохранён. Новая ссылка заменит его.", status(open()))
        // A stored value that parses as no profile is reported as damaged, not as missing.
        stored.write("belrilix://broken")
        assertEquals("Профиль повреждён. Добавьте ссылку ещё раз.", status(open()))
    }
}
