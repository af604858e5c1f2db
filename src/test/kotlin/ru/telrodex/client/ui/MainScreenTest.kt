/*
 * Tests the main activity under Robolectric against a local ExitApiServer that knows one cid: what
 * a fresh install and a saved profile show, where each settings row leads, the journal's scrubbed
 * text and the battery card. AllowlistStatus is a process-wide object, so reset clears its state,
 * check, live figures, switches and private recent field before every test. The profile and the
 * country are read off the main thread and arrive as posted looper tasks, so each test waits for
 * them with waitFor.
 */
package ru.telrodex.client.ui

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import ru.telrodex.client.AllowlistMainActivity
import ru.telrodex.client.AllowlistStatus
import ru.telrodex.client.EncryptedTextFile
import ru.telrodex.client.ExitApi
import ru.telrodex.client.ExitApiServer
import ru.telrodex.client.R
import ru.telrodex.client.ScanActivity
import ru.telrodex.client.WlState
import ru.telrodex.client.link

/** The main screen as a user meets it: first start, settings menu, journal, background work. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Registered with the default choices, whose first is labelled Нидерланды, the name the
     * saved-profile test waits for.
     */
    private val server = ExitApiServer().apply { add(CID) }

    @Before fun reset() {
        // Points ExitApi at this server's random port.
        System.setProperty(ExitApi.PROPERTY, server.url)
        AllowlistStatus.set(WlState.OFF); AllowlistStatus.setCheck(null); AllowlistStatus.setLive(null)
        AllowlistStatus.setSwitches(emptyList())
        // The private field recent is emptied by reflection, so each test starts with it empty
        // whatever earlier tests in the process added.
        AllowlistStatus::class.java.getDeclaredField("recent").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<*>).clear() }
    }

    @After fun stop() {
        server.close()
    }

    /** Runs the looper until [done], letting the worker thread and animations finish. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 1000 rounds of 50 ms looper time plus 20 ms real sleep, so at least 20 s of wall
        // time before failing; the sleep lets the worker thread post its results before the next
        // idle.
        repeat(1000) { looper.idleFor(Duration.ofMillis(50)); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /**
     * setup() runs create, start and resume; the wait then holds until the profile is read: the
     * country card hidden when there is none, or its name past the loading text.
     */
    private fun start(): ActivityController<AllowlistMainActivity> =
        Robolectric.buildActivity(AllowlistMainActivity::class.java).setup().also { c ->
            // The profile is read on the worker; until then the country card reads "Загружаем…".
            waitFor { c.get().findViewById<View>(R.id.countryCard).visibility == View.GONE ||
                c.get().text(R.id.countryName) != "Загружаем…" }
        }

    /**
     * Saved under the same file name and number as in TunnelCoreTest, with CID so the server knows
     * the profile.
     */
    private fun saveProfile() = EncryptedTextFile(app, "allowlist", 12039).write(link(cid = CID))

    private fun AllowlistMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AllowlistMainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.title() = findViewById<TextView>(R.id.sheetTitle).text.toString()
    /**
     * The body's first child holds each sheet's own content; for the menu, a LinearLayout of rows.
     */
    private fun Dialog.content() = findViewById<ViewGroup>(R.id.sheetBody).getChildAt(0) as ViewGroup

    /** Opens «⚙» and returns the menu's rows; the last child is the footer. */
    private fun AllowlistMainActivity.menu(): LinearLayout {
        // Waits until no sheet shows, so a sheet closed by a shade tap is not taken for the new
        // menu.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }
        findViewById<View>(R.id.menu).performClick()
        assertEquals("Настройки", sheet().title())
        return sheet().content() as LinearLayout
    }

    /**
     * Child 1 of a row is its text column and child 1 of that the detail line, e.g. «Устройство:
     * Pixel 7» for row 0.
     */
    private fun LinearLayout.detail(row: Int) =
        ((getChildAt(row) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1).let { (it as TextView).text.toString() }

    @Test fun mainScreenOfAFreshInstallAndOfASavedProfile() {
        val fresh = start().get()
        assertEquals("Нет профиля", fresh.text(R.id.stripTitle))
        assertEquals("добавьте ссылку из бота", fresh.text(R.id.stripLine))
        assertEquals(StripTone.OFF, fresh.findViewById<StatusStrip>(R.id.strip).tone)
        assertFalse(fresh.findViewById<ToggleSwitch>(R.id.toggle).isOn)
        assertTrue(fresh.shown(R.id.actionCard)); assertFalse(fresh.shown(R.id.gaugeCard))
        assertEquals("Добавьте ссылку из бота", fresh.text(R.id.actionTitle))
        assertEquals("—", fresh.text(R.id.chValue)); assertEquals("ещё не было", fresh.text(R.id.sesSub))
        assertFalse(fresh.shown(R.id.countryCard)); assertFalse(fresh.shown(R.id.batteryCard))

        saveProfile()
        // Seeds the last session: ended now, hence «сегодня»; 5 minutes; peak 2 shl 20 bytes per
        // second, shown as «2,0 МБ/с»; 3 shl 20 bytes, shown as «3,0 МБ»; commit writes at once,
        // so the next activity reads it.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putLong("last_end", System.currentTimeMillis())
            .putLong("last_ms", 5 * 60_000L).putLong("last_peak", 2L shl 20).putLong("last_bytes", 3L shl 20).commit()
        // A new activity, so the saved profile is read at creation.
        val saved = start().get()
        // The country arrives from the server after the profile is read, so it needs its own wait
        // beyond start's.
        waitFor { saved.text(R.id.countryName) == "Нидерланды" }
        assertEquals("Отключено", saved.text(R.id.stripTitle))
        assertTrue(saved.text(R.id.stripLine).startsWith("последний раз: сегодня"))
        assertTrue(saved.shown(R.id.gaugeCard)); assertFalse(saved.shown(R.id.actionCard))
        assertTrue(saved.findViewById<SpeedGauge>(R.id.gauge).dim)
        assertEquals("Включите переключатель,\nчтобы подключить", saved.text(R.id.gaugeValue))
        assertEquals("Длился 5 мин", saved.text(R.id.chLabel) + " " + saved.text(R.id.chValue))
        assertEquals("2,0 МБ/с", saved.text(R.id.pulseText))
        assertEquals("3,0 МБ прошлый сеанс", saved.text(R.id.sesValue) + " " + saved.text(R.id.sesSub))
        assertEquals(Pulse.OFF, saved.findViewById<Heartbeat>(R.id.pulse).pulse)
        assertTrue(saved.shown(R.id.batteryCard))
    }

    @Test fun settingsMenuRowsOpenTheirJobs() {
        saveProfile()
        val a = start().get()
        val rows = a.menu()
        // Five rows and the footer; the rows lead in order to the link sheet, the scanner, the
        // account sheet, the battery request and the journal.
        assertEquals(6, rows.childCount)
        assertEquals("Устройство: Pixel 7", rows.detail(0))
        assertEquals("TELRODEX · Белые списки · версия 1.0", (rows.getChildAt(5) as TextView).text)
        rows.getChildAt(0).performClick()
        waitFor { sheet().title() == "Ссылка из бота" }
        sheet().findViewById<View>(R.id.shade).performClick()
        a.menu().getChildAt(1).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so each check sees only
        // what the last click started.
        assertEquals(ScanActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.menu().getChildAt(2).performClick()
        waitFor { sheet().isShowing && sheet().title() == "Вход в аккаунт" }
        sheet().findViewById<View>(R.id.shade).performClick()
        a.menu().getChildAt(3).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        a.menu().getChildAt(4).performClick()
        waitFor { sheet().isShowing && sheet().title() == "Журнал подключения" }
    }

    @Test fun journalShowsStateAndTheScrubbedLog() {
        val a = start().get()
        // Opens the journal, reads its first content TextView and closes the sheet, so it can be
        // called again for a fresh copy.
        fun journal(): String {
            a.menu().getChildAt(4).performClick()
            waitFor { sheet().isShowing && sheet().title() == "Журнал подключения" }
            val text = (sheet().content().getChildAt(0) as TextView).text.toString()
            sheet().findViewById<View>(R.id.shade).performClick()
            return text
        }
        // With no log: version, background-work state and connection state, a blank line, then the
        // empty note.
        assertEquals("Версия приложения: 1.0\nРабота в фоне: не разрешена\nСостояние: Отключено.\n\n" +
            "Записей пока нет.", journal())
        AllowlistStatus.addLog("[info] relay https://relay.example/r?k=1 up")
        AllowlistStatus.addLog("[app] key QUJDREVGR0hJSktMTU5PUFFSU1RVVldY used")
        // The URL becomes «<адрес>» and the long token «…», as ScreenRulesTest checks for
        // ScreenWords.scrub.
        assertTrue(journal().endsWith("\n\n[info] relay <адрес> up\n[app] key … used"))
    }

    @Test fun batteryCardAsksForTheExemptionAndClosesForGood() {
        saveProfile()
        val first = start()
        val a = first.get()
        waitFor { a.shown(R.id.batteryCard) }
        assertEquals("не разрешена — связь может рваться", a.menu().detail(3))
        sheet().findViewById<View>(R.id.shade).performClick()
        // Allow must request the exemption for this package by a package: URI; close must hide the
        // card.
        a.findViewById<View>(R.id.batteryAllow).performClick()
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        assertEquals("package:ru.telrodex.client", ask.dataString)
        a.findViewById<View>(R.id.batteryClose).performClick()
        assertFalse(a.shown(R.id.batteryCard))
        // The first activity is torn down fully, so the card's absence in the next one comes from
        // what close saved, not from this instance.
        first.pause().stop().destroy()
        assertFalse(start().get().shown(R.id.batteryCard))

        // Once the package is exempt, the menu's battery row turns from «не разрешена — связь
        // может рваться» to «разрешена».
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        val b = start().get()
        assertEquals("разрешена", b.menu().detail(3))
    }

    private companion object {
        /**
         * The same default cid as link(), registered on the server and written into saved links.
         */
        const val CID = "0123456789abcdef0123456789abcdef"
    }
}
