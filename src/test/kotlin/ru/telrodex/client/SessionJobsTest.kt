/*
 * Runs whole VPN sessions from the main screen under Robolectric, with TestRelay, ShadowVpnBuilder
 * and ShadowMobile from the test stubs. A test writes a profile that points at the relay and taps
 * the toggle. It then plays the system's part: deliver passes each started service intent to
 * AllowlistVpnService, and consent results go back to the activity. AllowlistStatus is global and
 * is reset before each test. After each test the service is destroyed and the test waits until the
 * state is no longer active, then closes the screen and the relay, so no session leaks into the
 * next test.
 */
package ru.telrodex.client

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import ru.telrodex.client.stubs.ShadowMobile
import ru.telrodex.client.stubs.ShadowVpnBuilder
import ru.telrodex.client.stubs.TestRelay
import ru.telrodex.client.ui.ScreenWords
import ru.telrodex.client.ui.UiText

/** A VPN session as a user runs it from the main screen, over a relay on this machine. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notes = app.getSystemService(NotificationManager::class.java)
    private val relay = TestRelay()
    /**
     * Lazy, so the main activity is built on first use, and switchOff destroys it only if it was
     * built.
     */
    private val screen = lazy { Robolectric.buildActivity(AllowlistMainActivity::class.java).setup() }
    private val main get() = screen.value
    /**
     * Kept so that later intents reach the same service instance rather than a new one.
     */
    private var service: ServiceController<AllowlistVpnService>? = null

    @Before
    fun statusOff() {
        AllowlistStatus.set(WlState.OFF)
        AllowlistStatus.setLive(null)
        AllowlistStatus.setSwitches(emptyList())
        AllowlistStatus.setCheck(null)
    }

    @After
    fun switchOff() {
        service?.destroy()
        // The wait keeps the next test from starting while the session still reads as active.
        idleUntil("off") { !AllowlistStatus.state.active }
        if (screen.isInitialized()) main.destroy()
        relay.close()
    }


    private fun text(id: Int) = main.get().findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = main.get().findViewById<View>(id).performClick()

    /** A stored profile for the relay (no cid: no exit API); [passed] marks the check done. */
    private fun profile(passed: Boolean = true) {
        EncryptedTextFile(app, "allowlist", 12039).write(link(listOf(relay.address()), cid = null))
        // The pass mark lives under noBackupFilesDir/belrilix with the name from
        // ShadowMobile.PASS_MARK; without it, the core asks for the check first.
        val mark = File(File(app.noBackupFilesDir, "belrilix").apply { mkdirs() }, ShadowMobile.PASS_MARK)
        if (passed) mark.writeText("passed") else mark.delete()
    }

    /** Hands the intent the app sent on to the service it names, as the system does. */
    private fun deliver(intent: Intent) {
        // A live service gets the intent as a further start command with startId 2; otherwise a
        // new service is built, created and started with startId 1.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(AllowlistVpnService::class.java, intent).create().startCommand(0, 1)
    }

    /** Toggle on with consent already given; returns once [until] holds. */
    private fun connect(until: () -> Boolean = { AllowlistStatus.state == WlState.CONNECTED }) {
        // A null prepare result means consent is already held, so the toggle starts the service
        // directly; service is cleared so the first delivery builds a new one.
        ShadowVpnService.setPrepareResult(null)
        service = null
        tap(R.id.toggle)
        // The start is awaited before it is taken, since the toggle may start the service after
        // the click returns.
        idleUntil("service start") { shadowOf(app).peekNextStartedService() != null }
        deliver(shadowOf(app).nextStartedService)
        idleUntil("session", done = until)
    }

    /** Stops through [how], then hands the DISCONNECT it sent to the service. */
    private fun stop(how: () -> Intent) {
        deliver(how())
        idleUntil("off") { AllowlistStatus.state == WlState.OFF }
    }

    @Test
    fun toggleAndConsentConnectAndTheScreenShowsTheSession() {
        profile()
        val act = main.get()
        // A non-null prepare result makes the toggle ask for consent through
        // startActivityForResult.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tap(R.id.toggle)
        idleUntil("consent asked") { shadowOf(act).peekNextStartedActivityForResult() != null }
        // The system's consent dialog covers the screen; the user allows.
        main.pause()
        // prepare is cleared before the result arrives, so consent reads as granted from here on.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        main.resume()
        // Right after resume, before the service has run, the strip already shows the connecting
        // title.
        assertEquals("Подключение…", text(R.id.stripTitle))
        val start = shadowOf(app).nextStartedService
        assertEquals(AllowlistVpnService.START, start.action)
        deliver(start)

        idleUntil("connected") { AllowlistStatus.state == WlState.CONNECTED }
        assertEquals("Подключено", text(R.id.stripTitle))
        // These are the live-session labels; after a stop the same views show last-session labels,
        // as toggleCardStopAndNotificationEachEndTheSession checks.
        assertEquals("Каналы 2 из 2", text(R.id.chLabel) + " " + text(R.id.chValue))
        assertEquals("Связь", text(R.id.pulseLabel))
        assertEquals("За сеанс", text(R.id.sesLabel))
        // The notification with id 1 carries the CONNECTED message as its text.
        assertEquals(WlState.CONNECTED.message,
            shadowOf(notes).getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        // The next sample after 65 s redraws the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        // 65 s shows as 00:01:05.
        idleUntil("timer") { text(R.id.timer) == "00:01:05" }

        // Packets into the tunnel come back from the relay: the gauge shows the download speed.
        ShadowVpnBuilder.last().packets.write(ByteArray(6000))
        idleUntil("speed") { (AllowlistStatus.live?.rxRate ?: 0) > 0 }
        // The gauge shows the number and unit from UiText.gaugeParts, joined by one space, for the
        // same rxRate.
        val (number, unit) = UiText.gaugeParts(AllowlistStatus.live!!.rxRate)
        assertEquals("$number $unit", text(R.id.gaugeValue))
        assertTrue(text(R.id.gaugeSub).startsWith("↑ отдача"))
    }

    @Test
    fun withoutProfileTheLinkSheetOpensAndWithoutConsentTheToggleGoesOff() {
        // With no profile stored, the toggle opens the link sheet instead of connecting, and after
        // the sheet is dismissed it still offers to connect.
        tap(R.id.toggle)
        idleUntil("link sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Ссылка из бота", sheet.findViewById<TextView>(R.id.sheetTitle).text.toString())
        sheet.dismiss()
        assertEquals("Подключить", main.get().findViewById<View>(R.id.toggle).contentDescription)

        profile()
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tap(R.id.toggle)
        val act = main.get()
        idleUntil("consent asked") { shadowOf(act).peekNextStartedActivityForResult() != null }
        // After RESULT_CANCELED a toast explains the refusal, the toggle returns to connect, and
        // no service start is queued.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Без разрешения VPN подключиться нельзя.", text(R.id.toast))
        assertEquals("Подключить", act.findViewById<View>(R.id.toggle).contentDescription)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun toggleCardStopAndNotificationEachEndTheSession() {
        // A fresh install: the core asks for the check first, and the check card offers a stop.
        profile(passed = false)
        // This session counts as started once a check URL appears, not on CONNECTED, and it is
        // stopped from the check card's stop action.
        connect { AllowlistStatus.checkUrl != null }
        stop { tap(R.id.actionStop); shadowOf(app).nextStartedService }

        profile()
        connect()
        stop { tap(R.id.toggle); shadowOf(app).nextStartedService }
        // After a session shorter than a minute, the labels change to summaries of the last
        // session.
        assertEquals("Длился меньше минуты", text(R.id.chLabel) + " " + text(R.id.chValue))
        assertEquals("Макс. скорость", text(R.id.pulseLabel))
        assertEquals("Трафик прошлый сеанс", text(R.id.sesLabel) + " " + text(R.id.sesSub))

        connect()
        // The notification's disconnect action holds a PendingIntent; its saved intent is what the
        // system would send to the service.
        val action = shadowOf(notes).getNotification(1).actions.single { it.title == "Отключить" }
        stop { shadowOf(action.actionIntent).savedIntent }
        assertEquals("Отключено", text(R.id.stripTitle))
    }

    @Test
    fun anAccountErrorFailsAtOnceAndALostRelayFailsAfterThreeRetries() {
        profile()
        connect()
        // An error that starts with an account code fails the session at once, with no retries,
        // and the detail comes from VkAccount.problem for that code.
        relay.fail("VK_ACCOUNT_LOGIN: session expired")
        idleUntil("account failure") { AllowlistStatus.state == WlState.FAILED }
        assertEquals(VkAccount.problem("VK_ACCOUNT_LOGIN"), AllowlistStatus.detail)
        // After an account failure, the main action offers to log in instead of retrying.
        assertEquals("Войти", text(R.id.actionMain))

        connect()
        // Closing the relay mid-session starts retries; the detail counts each attempt out of
        // three while the strip still shows connecting.
        relay.close()
        idleUntil("retry") { AllowlistStatus.detail == "Повторная попытка 1 из 3…" }
        assertEquals("Подключение…", text(R.id.stripTitle))
        idleUntil("failure") { AllowlistStatus.state == WlState.FAILED }
        // The log records the third restart before the state turns FAILED.
        assertTrue(AllowlistStatus.log().contains("перезапуск 3 из 3"))
        assertEquals("Не удалось подключиться", text(R.id.actionTitle))
        assertTrue(AllowlistStatus.detail, AllowlistStatus.detail.startsWith("no relay reachable"))
        // The action text shows the detail after ScreenWords.scrub, while AllowlistStatus keeps
        // the raw text.
        assertEquals(ScreenWords.scrub(AllowlistStatus.detail), text(R.id.actionText))
        assertEquals("Повторить", text(R.id.actionMain))
    }

    @Test
    fun networkSwitchesReconnectTheCoreAndALongSleepWakesIt() {
        // The shadow lets the test set capabilities and link properties for each network and reach
        // the registered callbacks.
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(transport) }
        fun links(dns: String) = LinkProperties().apply { addDnsServer(InetAddress.getByName(dns)) }
        fun row() = main.get().findViewById<android.view.ViewGroup>(R.id.switchRows)
            .let { (it.getChildAt(0) as TextView).text.toString() }
        // The current network is marked as Wi-Fi before connecting, so the switch is recorded as
        // going from Wi-Fi to mobile.
        cm.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork,
            caps(NetworkCapabilities.TRANSPORT_WIFI))
        profile()
        connect()
        // The service's own callback is found by its class name starting with the service's name,
        // which matches its nested and anonymous classes.
        val watch = cm.networkCallbacks.single { it.javaClass.name.startsWith(AllowlistVpnService::class.java.name) }

        // Network 7 becomes a cellular network with one resolver; onAvailable alone leaves the
        // switch pending, and the row is read after two seconds of looper time.
        val mobile = ShadowNetwork.newInstance(7)
        cm.setNetworkCapabilities(mobile, caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        cm.setLinkProperties(mobile, links("10.0.0.53"))
        watch.onAvailable(mobile)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(row(), row().endsWith("Wi\u2011Fi → мобильная · переключаемся…"))
        // The new network's link comes up: the core reconnects over it with its resolvers.
        watch.onLinkPropertiesChanged(mobile, links("10.0.0.53"))
        idleUntil("reconnect") { AllowlistStatus.log().contains("reconnecting channels") }
        // ShadowMobile records the resolvers the core was given, and they match the new link's DNS
        // server.
        assertEquals(listOf("10.0.0.53"), ShadowMobile.dnsServers())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The switch row shows a recovery time only once the first switch's recoveredInMs is set.
        idleUntil("recovered") { AllowlistStatus.switches().first().recoveredInMs != null }
        assertTrue(row(), Regex("Wi\u2011Fi → мобильная · связь вернулась за \\d+ с").containsMatchIn(row()))

        // A later link change only refreshes the resolvers.
        watch.onLinkPropertiesChanged(mobile, links("10.0.0.54"))
        // The resolvers follow the new link's DNS server.
        idleUntil("resolvers") { ShadowMobile.dnsServers() == listOf("10.0.0.54") }

        // Two minutes of deep sleep followed by SCREEN_ON make the service log the sleep as 120 s
        // and nudge the channels, and the switch row notes the wake.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(2))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idleUntil("wake") { AllowlistStatus.log().contains("wake: nudging channels") }
        assertTrue(AllowlistStatus.log().contains("телефон спал 120 с, будим ядро"))
        assertTrue(row(), row().contains("после сна"))
    }
}
