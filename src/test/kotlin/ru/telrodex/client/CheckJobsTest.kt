/*
 * Drives the main screen, the VPN service and the check page together under Robolectric, against a
 * TestRelay whose address is written into the encrypted profile before each test. Every test
 * starts with connect(). It taps the toggle, builds the service from the intent that the toggle
 * fired, and waits until AllowlistStatus holds a check URL. From there a test opens the check page
 * and posts its form over HTTP, sends the main screen to the background to follow the notification
 * path, or stops the service while the check is open. AllowlistStatus is process-wide state shared
 * by the service and the screens, so teardown waits for it to go inactive before the next test.
 */
package ru.telrodex.client

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import ru.telrodex.client.stubs.TestRelay

/** The "я не робот" check as a new user meets it on the first session. */
@RunWith(RobolectricTestRunner::class)
class CheckJobsTest {
    /**
     * The application context is used for the profile file, the notification shadow and the
     * service intents.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its shadow lists the posted notifications and lets a test switch notifications off or on.
     */
    private val notes = app.getSystemService(NotificationManager::class.java)
    /**
     * Its address becomes the profile's only relay in the setup method, and it is closed only
     * after the service has been stopped.
     */
    private val relay = TestRelay()
    /**
     * connect() sets this. It stays null if a test never got that far, so teardown uses a safe
     * call.
     */
    private var service: ServiceController<AllowlistVpnService>? = null

    @Before
    fun profileAndConsent() {
        // Writes the profile that the service reads on start. The file name and size arguments are
        // the same ones the other tests use for this file.
        EncryptedTextFile(app, "allowlist", 12039).write(link(listOf(relay.address())))
        // A null prepare result makes VpnService.prepare report that consent was already given, so
        // no consent screen comes between the toggle and the service start.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun switchOff() {
        // The service is destroyed first, and teardown waits until the shared status is no longer
        // active. The relay is closed only after that.
        service?.destroy()
        idleUntil("off") { !AllowlistStatus.state.active }
        relay.close()
    }


    /** The toggle on the main screen, consent already given; returns once the core asks. */
    private fun connect(): ActivityController<AllowlistMainActivity> {
        // setup() takes the activity through create, start and resume, so the toggle is live
        // before it is clicked.
        val main = Robolectric.buildActivity(AllowlistMainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.toggle).performClick()
        // Robolectric records the start request but does not run the service. The test waits for
        // the recorded intent and then builds the service from that same intent.
        idleUntil("service start") { shadowOf(app).peekNextStartedService() != null }
        service = Robolectric.buildService(
            AllowlistVpnService::class.java, shadowOf(app).nextStartedService,
        ).create().startCommand(0, 1)
        // The command runs with start id 1, and the STOP command later uses id 2. Because
        // connect() returns only once checkUrl is set, every test begins with a check pending.
        idleUntil("check") { AllowlistStatus.checkUrl != null }
        return main
    }

    private fun text(main: ActivityController<AllowlistMainActivity>, id: Int) =
        main.get().findViewById<TextView>(id).text.toString()

    /**
     * A check notice is recognised by a phrase in its title, not by its id. Any posted
     * notification whose title contains the phrase counts.
     */
    private fun checkNote() = shadowOf(notes).allNotifications
        .any { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().contains("нужна проверка") }

    /** The check page the service started, now shown. */
    private fun openedPage() = Robolectric.buildActivity(CheckActivity::class.java,
        generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == CheckActivity::class.java.name }).setup()

    /** Posts the page's form with its fields and button, as a tap on the button does. */
    private fun pass(url: String) {
        // Fetches the check page over plain HTTP and rebuilds its submission by regex. The first
        // form tag supplies the action, and each named input or button tag adds a URL-encoded
        // name=value pair, joined with &.
        val page = URI(url).toURL().readText()
        val form = Regex("<form[^>]*>", RegexOption.IGNORE_CASE).find(page)!!.value
        val action = Regex("action=\"([^\"]*)\"").find(form)?.groupValues?.get(1).orEmpty()
        // Tags without a name are skipped, and a tag without a value sends an empty one. For
        // example, <button name="go"> becomes go=.
        val fields = Regex("<(input|button)[^>]*>", RegexOption.IGNORE_CASE).findAll(page).mapNotNull { tag ->
            val name = Regex("name=\"([^\"]*)\"").find(tag.value)?.groupValues?.get(1) ?: return@mapNotNull null
            val value = Regex("value=\"([^\"]*)\"").find(tag.value)?.groupValues?.get(1).orEmpty()
            "$name=${URLEncoder.encode(value, "UTF-8")}"
        }.joinToString("&")
        // The action is resolved against the page URL, so a relative action posts to the same
        // loopback host and port.
        val post = URI(url).resolve(action).toURL().openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        post.outputStream.use { it.write(fields.toByteArray()) }
        // Any status below 400 passes, so the test does not fix which success code the page
        // answers with.
        assertTrue(post.responseCode < 400)
        post.disconnect()
    }

    @Test
    fun inFrontTheCheckPageOpensAndPassingItConnects() {
        val main = connect()
        val url = AllowlistStatus.checkUrl!!
        // With the app in front, the action card asks for the check and no notification is posted.
        assertEquals("Подтвердите, что вы не робот", text(main, R.id.actionTitle))
        assertEquals("Пройти проверку", text(main, R.id.actionMain))
        assertFalse(checkNote())

        // openedPage() takes the CheckActivity intent that the service started. The WebView is the
        // first child of the webBox container.
        val check = openedPage()
        val web = check.get().findViewById<FrameLayout>(R.id.webBox).getChildAt(0) as WebView
        // The check must be plain HTTP on loopback. The URL is passed as the assertion message so
        // a failure shows it.
        assertTrue(url, url.startsWith("http://127.0.0.1:"))
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // A link off this phone is neither followed nor fetched.
        val client = shadowOf(web).webViewClient
        // Returning true keeps the WebView from navigating off the phone, and a foreign resource
        // gets a 403 reply instead of being fetched. Afterwards the last loaded URL is still the
        // check page.
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("https://example.com/")))
        assertEquals(403, client.shouldInterceptRequest(web, webRequest("https://example.com/a.js"))!!.statusCode)
        assertEquals(url, shadowOf(web).lastLoadedUrl)

        // Posting the form outside the WebView is enough for the session to reach CONNECTED. The
        // check activity then finishes itself and the strip shows the connected state.
        pass(url)
        idleUntil("connected") { AllowlistStatus.state == WlState.CONNECTED }
        assertTrue(check.get().isFinishing)
        assertEquals("Подключено", text(main, R.id.stripTitle))
    }

    @Test
    fun inBackgroundTheCheckIsNotifiedOrTheCardSaysNotificationsAreOff() {
        val main = connect()
        // Notifications are turned off before the screen leaves the foreground. The service's
        // notice is refused, and it sets checkNoticeBlocked and writes a log line instead.
        shadowOf(notes).setNotificationsEnabled(false)
        main.pause().stop()
        idleUntil("blocked notice") { AllowlistStatus.checkNoticeBlocked }
        assertTrue(AllowlistStatus.log().contains("нужна проверка, но уведомления выключены"))
        // Back in front, the action card explains that notifications are off.
        main.restart().resume()
        assertTrue(text(main, R.id.actionText).contains("Уведомления TELRODEX выключены"))

        // After notifications are re-enabled and the screen leaves again, a later background
        // sample posts the notice.
        shadowOf(notes).setNotificationsEnabled(true)
        main.pause().stop()
        idleUntil("check notice") { checkNote() }
    }

    @Test
    fun switchingOffDuringTheCheckClearsCardNoticeAndPage() {
        val main = connect()
        val check = openedPage()
        // Both screens go to the background so the check notice gets posted before the stop.
        check.pause().stop()
        main.pause().stop()
        idleUntil("check notice") { checkNote() }

        // The session notification's «Отключить».
        service!!.withIntent(Intent(app, AllowlistVpnService::class.java)
            .setAction(AllowlistVpnService.STOP)).startCommand(0, 2)
        // Stopping during the check must also withdraw the notice and finish the open check page.
        idleUntil("off") { AllowlistStatus.state == WlState.OFF }
        assertFalse(checkNote())
        assertTrue(check.get().isFinishing)
        main.restart().resume()
        // Advancing the main looper one second lets delayed main-thread work run before the strip
        // and the card are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Отключено", text(main, R.id.stripTitle))
        // With no check pending, the action card is hidden entirely.
        assertEquals(View.GONE, main.get().findViewById<View>(R.id.actionCard).visibility)
    }
}
