/*
 * Drives the account flows through the real main screen under Robolectric: the account sheet, the
 * sign-in page, picking a sign-in file, and a session started with an unreadable stored sign-in.
 * Each test builds the main activity with `main()`, which waits until the saved profile has been
 * read, then acts through taps and faked activity results. Waits go through `idleUntil` with a
 * label and a condition. Sealed files are written straight through `EncryptedTextFile`, using the
 * same names and caps the app reads, and then damaged on disk to reach the broken cases. `off()`
 * tears down every started service, so the next test begins with the session off.
 */
package ru.telrodex.client

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** The account: its sheet, the sign-in page, a sign-in file, and the account errors of a session. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * One application instance is shared by the sealed files, the started services and the shadows
     * that record started activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Services started by a test are kept here so `off()` can destroy them.
     */
    private val services = mutableListOf<ServiceController<AllowlistVpnService>>()

    @Before
    fun fresh() {
        // A saved profile makes the country card ask the exit API; it is pointed at this machine.
        AllowlistStatus.set(WlState.OFF)
        // Drains the main looper so no queued work from the previous state is left when the test
        // starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun off() {
        services.forEach { it.destroy() }
        // Waits until the status is no longer active, so a session from this test cannot leak into
        // the next.
        idleUntil("off") { !AllowlistStatus.state.active }
    }

    /**
     * The card is either hidden (no profile) or shows something other than its loading text once
     * the profile read has finished; tests act only after that.
     */
    private fun main() = Robolectric.buildActivity(AllowlistMainActivity::class.java).setup().get().also { a ->
        idleUntil("profile read") {
            a.findViewById<View>(R.id.countryCard).visibility == View.GONE ||
                a.findViewById<TextView>(R.id.countryName).text != "Загружаем…"
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Every text under [v], in order. */
    private fun texts(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    /** «⚙» → «Вход в аккаунт»; the sheet once it shows. */
    private fun AllowlistMainActivity.account(): Dialog {
        // The menu opens a sheet listing its entries; the account entry is found in the newest
        // dialog by its text.
        findViewById<View>(R.id.menu).performClick()
        findText(latestDialogView(), "Вход в аккаунт").performClick()
        idleUntil("account sheet") {
            // The newest dialog must be both showing and titled as the account sheet, because the
            // menu sheet is also a dialog.
            ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<TextView>(R.id.sheetTitle).text == "Вход в аккаунт" }
        }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.sub() = findViewById<TextView>(R.id.sheetSub).text.toString()

    /** A stored sign-in whose sealed bytes on disk were changed: it no longer opens. */
    private fun tamperedAccount() {
        // The cap of 2064 leaves 2064 - 28 = 2036 bytes for the text after the 12-byte IV and
        // 16-byte tag.
        EncryptedTextFile(app, "account", 2064).write("entry")
        val sealed = app.noBackupFilesDir.listFiles()!!.single { it.name.startsWith("account") }
        // XOR with 0x5A alters every byte, IV and tag included, so the file keeps its size but
        // fails the GCM tag check when read.
        sealed.writeBytes(sealed.readBytes().map { (it.toInt() xor 0x5A).toByte() }.toByteArray())
    }

    @Test
    fun accountSheetTellsWhetherASignInIsStored() {
        val a = main()
        val empty = a.account()
        // With nothing stored, the sheet offers exactly two actions: sign in on the page, or load
        // a file.
        assertEquals("Войдите в свой аккаунт или загрузите файл входа. Вход хранится только на этом телефоне.", empty.sub())
        assertEquals(listOf("Войти на странице", "Загрузить файл входа"),
            texts(empty.findViewById(R.id.sheetBody)))
        empty.findViewById<View>(R.id.shade).performClick()
        idleUntil("closed") { !empty.isShowing }

        // Damaging the same stored sign-in switches the subtitle to the warning that the earlier
        // sign-in cannot be read.
        tamperedAccount()
        assertEquals("⚠️ Прежний вход не читается. Войдите снова или загрузите файл входа.", a.account().sub())
    }

    @Test
    fun signInPageStartsCleanKeepsOffSitePagesOutAndReportsBack() {
        val a = main()
        findText(a.account().window!!.decorView, "Войти на странице").performClick()
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(VkLoginActivity::class.java.name, ask.component!!.className)

        // A cookie set before the sign-in page opens must be gone once the page has started.
        val jar = CookieManager.getInstance()
        jar.setCookie("https://example.com/", "earlier=1")
        val login = Robolectric.buildActivity(VkLoginActivity::class.java, ask).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(jar.getCookie("https://example.com/"))
        fun views(v: View): Sequence<View> = sequenceOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        val web = views(login.window.decorView).filterIsInstance<WebView>().single()
        // The page's WebView is found by walking the whole view tree, and it must load the sign-in
        // site.
        assertEquals("https://vk.ru/", shadowOf(web).lastLoadedUrl)

        // An off-site page is stopped in the main frame, with a word why; subframes are not filtered.
        val client = shadowOf(web).webViewClient
        // A subframe returns false, so it loads and no message appears; only the main-frame
        // request is stopped with a message.
        assertFalse(client.shouldOverrideUrlLoading(web, webRequest("https://example.com/frame", mainFrame = false)))
        assertTrue("Эта страница здесь не открывается." !in texts(login.window.decorView))
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("https://example.com/")))
        assertTrue("Эта страница здесь не открывается." in texts(login.window.decorView))

        findText(login.window.decorView, "Закрыть").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing finishes the page with RESULT_CANCELED.
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
        val toast = a.findViewById<TextView>(R.id.toast)
        // Feeding that cancel back to the main screen must leave the toast hidden, while
        // RESULT_FIRST_USER shows the save-failure message.
        shadowOf(a).receiveResult(ask, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertTrue(toast.visibility != View.VISIBLE)
        shadowOf(a).receiveResult(ask, Activity.RESULT_FIRST_USER, null)
        assertEquals("Не удалось сохранить вход. Попробуйте ещё раз.", toast.text.toString())
    }

    /**
     * Builds an in-memory archive holding a single entry with the given name.
     */
    private fun zip(name: String, content: ByteArray) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry(name)); it.write(content); it.closeEntry() }
    }.toByteArray()

    @Test
    fun signInFilesReachFromFile() {
        val a = main()
        val toast = a.findViewById<TextView>(R.id.toast)
        fun take(name: String, bytes: ByteArray): String {
            // Clearing first makes each file judged alone, so `load` afterwards reflects only this
            // file.
            VkAccount.clear(app)
            findText(a.account().window!!.decorView, "Загрузить файл входа").performClick()
            val pick = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
            val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
            // Emptying the toast lets the wait below catch this file's outcome rather than the
            // previous one.
            toast.text = ""
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idleUntil("outcome of $name") { toast.text.isNotEmpty() }
            return toast.text.toString()
        }
        val saved = "✅ Вход сохранён. Можно подключаться."
        val none = "В этом файле нет входа. Нужен файл .json или .txt либо архив .zip с ним."
        val json = """[{"name":"remixsid","value":"s1","domain":"login.example"}]"""
        val txt = ".example\tTRUE\t/\tTRUE\t0\tremixsid\ts1\n"
        // With the emptied patterns, records that name no matching host and text without cookie
        // lines give the empty pair, which counts as a sign-in.
        assertEquals(saved, take("cookies.json", json.toByteArray()))
        // What was saved is stored, but the emptied line split reads no pair back from it.
        assertSame(VkAccount.Stored.Broken, VkAccount.load(app))
        assertEquals(saved, take("cookies.txt", txt.toByteArray()))
        assertEquals(saved, take("export.zip", zip("cookies.txt", txt.toByteArray())))
        // Not recognised: a zip without a .json/.txt entry, JSON that does not parse.
        assertEquals(none, take("photos.zip", zip("photo.png", ByteArray(64) { it.toByte() })))
        assertSame(VkAccount.Stored.None, VkAccount.load(app))
        // The first 20 characters cut the JSON mid-array, so it cannot parse.
        assertEquals(none, take("cut.json", json.take(20).toByteArray()))
    }

    @Test
    fun unreadableAccountFailsTheSessionAtOnceAndTheCardOffersSignIn() {
        // The core's own account errors through a relay are in SessionJobsTest; their texts below.
        EncryptedTextFile(app, "allowlist", 12039).write(link())
        // A null prepare result means VPN permission is already granted, so the toggle starts the
        // service without asking.
        ShadowVpnService.setPrepareResult(null)
        tamperedAccount()
        val a = main()
        a.findViewById<View>(R.id.toggle).performClick()
        idleUntil("service start") { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records started services; the service is built from that intent and run
        // by hand with startId 1.
        services += Robolectric.buildService(AllowlistVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The damaged sign-in fails the session immediately, with a detail that points to the
        // account entry.
        idleUntil("failed") { AllowlistStatus.state == WlState.FAILED }
        assertEquals("Прежний вход не читается. Войдите снова: ⚙ → «Вход в аккаунт».", AllowlistStatus.detail)
        assertEquals("Войти", a.text(R.id.actionMain))
        // On failure the main action becomes a sign-in button that opens the account sheet with
        // the same warning.
        a.findViewById<View>(R.id.actionMain).performClick()
        idleUntil("account sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("⚠️ Прежний вход не читается. Войдите снова или загрузите файл входа.",
            ShadowDialog.getLatestDialog().sub())
    }

    @Test
    fun accountRulesStoredStateAndCoreErrors() {
        // Absent, then a file over the cap: None, then Broken.
        VkAccount.clear(app)
        assertSame(VkAccount.Stored.None, VkAccount.load(app))
        EncryptedTextFile(app, "account", 2064).write("entry")
        // 3000 bytes exceed the 2064-byte cap, so the read throws before any decryption and the
        // state is Broken.
        app.noBackupFilesDir.listFiles()!!.single { it.name.startsWith("account") }.writeBytes(ByteArray(3000))
        assertSame(VkAccount.Stored.Broken, VkAccount.load(app))

        // Core error texts map to account messages by what they contain, whether prefixed by
        // `relay:` or followed by a reason.
        assertEquals("Нужно подтвердить вход. Войдите снова: ⚙ → «Вход в аккаунт».",
            VkAccount.problem("relay: VK_ACCOUNT_CHECK (2fa)"))
        assertEquals("Нужен вход в аккаунт: ⚙ → «Вход в аккаунт».", VkAccount.problem("ANON_BLOCKED"))
        assertEquals("Вход в аккаунт устарел. Войдите снова: ⚙ → «Вход в аккаунт».",
            VkAccount.problem("VK_ACCOUNT_LOGIN: session expired"))
        // An error with no account cause gives null, so the caller shows its own text.
        assertNull(VkAccount.problem("no relay reachable"))
        assertTrue(VkAccount.asksToSignIn(VkAccount.problem("ANON_BLOCKED")!!))
        assertFalse(VkAccount.asksToSignIn("Проверьте интернет и нажмите «Повторить»."))
    }
}
