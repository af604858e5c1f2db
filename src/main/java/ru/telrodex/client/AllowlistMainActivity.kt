/*
 * Runs the main screen of the allowlist VPN client. It redraws everything from `AllowlistStatus`
 * through one `render()` pass, which is called by the status listener, the phone-network callback,
 * background results and every user action. A tap on the toggle goes through `SwitchIntent.tap`,
 * then `startConnect` (profile read on the worker thread), then `askConsentAndStart` and
 * `VpnService.prepare`, then `onActivityResult`, and finally `onResume`, which calls `startTunnel`
 * to send CONNECT to `AllowlistVpnService`. Storage and parsing run on one shared worker thread,
 * and their results come back through the main `Handler`; a result is dropped if the activity is
 * finishing. Each bottom sheet lives in a nullable field that its close callback clears, but only
 * if the field still holds that same sheet.
 */
package ru.telrodex.client

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.belrilix.core.mobile.Mobile

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

import ru.telrodex.client.ui.CappedScroll
import ru.telrodex.client.ui.ExitPanel
import ru.telrodex.client.ui.GaugeScale
import ru.telrodex.client.ui.Heartbeat
import ru.telrodex.client.ui.MiniRing
import ru.telrodex.client.ui.Motion
import ru.telrodex.client.ui.Palette
import ru.telrodex.client.ui.Pills
import ru.telrodex.client.ui.Pulse
import ru.telrodex.client.ui.ScreenWords
import ru.telrodex.client.ui.Sheet
import ru.telrodex.client.ui.SignalIcon
import ru.telrodex.client.ui.SpaceBackground
import ru.telrodex.client.ui.SpeedGauge
import ru.telrodex.client.ui.SpeedHistory
import ru.telrodex.client.ui.StatusStrip
import ru.telrodex.client.ui.StripTone
import ru.telrodex.client.ui.SwitchIntent
import ru.telrodex.client.ui.TileText
import ru.telrodex.client.ui.ToggleSwitch
import ru.telrodex.client.ui.UiText

/**
 * Главный экран «Белых списков»: переключатель, скоростномер, плитки
 * каналов/сети/связи/сеанса, выбор страны выхода, ссылка из бота и настройки.
 */
class AllowlistMainActivity : Activity() {
    /**
     * Every background result, every network-callback update and the once-a-second ticker are
     * posted here, so views and `render()` are only ever touched on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Used to turn dp into pixels for paddings and sizes. For example, 8 dp at a density of 2.75
     * gives 22 px after `toInt()`.
     */
    private val density by lazy { resources.displayMetrics.density }
    /**
     * This class reads `battery_hidden` and the past-session totals `last_end`, `last_ms`,
     * `last_peak` and `last_bytes` from these preferences. It only ever writes `battery_hidden`.
     */
    private val prefs by lazy { getSharedPreferences("ui", MODE_PRIVATE) }
    /**
     * Holds the saved profile link. `startConnect` and `readProfile` read it on the worker thread;
     * `onSave` and `saveScannedLink` write it only after `check` has accepted the link.
     */
    private val file by lazy { EncryptedTextFile(applicationContext, "allowlist", 12039) }
    /**
     * Used only to read the phone's default network. Every call on it is wrapped in a
     * `RuntimeException` catch, so a failing lookup counts as no network or no callback.
     */
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }

    // Вью экрана — по разметке allowlist_main.
    private lateinit var strip: StatusStrip
    private lateinit var stripDot: View
    private lateinit var stripTitle: TextView
    private lateinit var timer: TextView
    private lateinit var stripLine: TextView
    private lateinit var toggle: ToggleSwitch

    private lateinit var gaugeCard: View
    private lateinit var gauge: SpeedGauge
    private lateinit var gaugeValue: TextView
    private lateinit var gaugeSub: TextView

    /**
     * `actionCard` and `gaugeCard` share one place on screen. `showSlot` keeps exactly one of them
     * visible, and `action()` fills the action card's texts and buttons.
     */
    private lateinit var actionCard: View
    private lateinit var actionTitle: TextView
    private lateinit var actionText: TextView
    private lateinit var actionMain: TextView
    private lateinit var actionStop: TextView

    /**
     * The three tiles change meaning with the state. While a tunnel is active or starting they
     * show channels, link pulse and session traffic. Otherwise they show the last session's
     * duration, peak speed and traffic, taken from preferences.
     */
    private lateinit var chRing: MiniRing
    private lateinit var chLabel: TextView
    private lateinit var chValue: TextView
    private lateinit var netIcon: SignalIcon
    private lateinit var netValue: TextView
    private lateinit var pulseLabel: TextView
    private lateinit var pulse: Heartbeat
    private lateinit var pulseText: TextView
    private lateinit var sesLabel: TextView
    private lateinit var sesValue: TextView
    private lateinit var sesSub: TextView

    /**
     * Filled by `renderCountry` from `exit.state`. Tapping the card or its change button opens the
     * country sheet.
     */
    private lateinit var countryCard: View
    private lateinit var flag: ImageView
    private lateinit var countryName: TextView
    private lateinit var countrySub: TextView
    private lateinit var countryChange: TextView

    /**
     * Lists at most three recent channel switches. `renderSwitches` rebuilds the rows only when
     * `AllowlistStatus.switches()` returns a different list instance.
     */
    private lateinit var switchCard: View
    private lateinit var switchRows: LinearLayout

    /**
     * Its visibility is decided at the end of every `render()`. `toastView` is the fallback target
     * of `showToast` when no country sheet is open.
     */
    private lateinit var batteryCard: View
    private lateinit var toastView: TextView

    /**
     * Assigned in `onCreate` before the first `render()`, because `renderCountry` reads
     * `exit.state` on every pass.
     */
    private lateinit var exit: ExitPanel

    /** Сеть телефона; используется, пока у тоннеля нет своих данных о сети. */
    private var phoneNet = NetKind.NONE
    /**
     * Holds rx/tx samples, taken at most once every 900 ms while live stats exist. Its highest
     * download value becomes the peak marker on the gauge. It is cleared only when the screen
     * falls back to the idle gauge.
     */
    private val history = SpeedHistory()
    /**
     * Maps a byte rate to a gauge fraction. `render()` resets it when the state turns active after
     * being inactive, so every new session starts on a fresh scale.
     */
    private val scale = GaugeScale()
    /**
     * Holds the `elapsedRealtime` of the last history sample. The starting 0 makes the first live
     * render always take a sample.
     */
    private var lastSample = 0L
    /**
     * Falls back to an empty string if the package lookup throws. It is shown in the menu footer
     * and the journal header.
     */
    private val version: String by lazy {
        try { packageManager.getPackageInfo(packageName, 0).versionName.orEmpty() } catch (_: Exception) { "" }
    }

    /** Активити сейчас на экране (между onResume и onPause). */
    private var resumed = false
    /** Колбэк сети телефона; регистрируется в onResume и снимается в onPause. */
    private var netWatch: ConnectivityManager.NetworkCallback? = null
    /**
     * Each sheet field points to the sheet that is currently open, or null. The close callbacks
     * compare by identity (`===`), so a late close from an older sheet cannot clear the field of a
     * newer one.
     */
    private var accountSheet: Sheet? = null
    private var journalSheet: Sheet? = null
    private var menuSheet: Sheet? = null
    /** Моргание подписи сети, пока соединение переключается. */
    private var blink: ObjectAnimator? = null
    private var countrySheet: Sheet? = null
    private var countryRows: LinearLayout? = null
    private var countryStatus: TextView? = null
    /**
     * The list instance last drawn by `renderSwitches`, compared by reference to skip rebuilding
     * the rows.
     */
    private var shownSwitches: List<SwitchEvent>? = null
    /**
     * Stays null until the first `showSlot`. That null is what makes the first card appear without
     * animation.
     */
    private var slot: Slot? = null

    /**
     * Records what the user asked the toggle to do. `render()` reconciles it with the real tunnel
     * state, and `mayStart()` is checked again before each start step, so a switch-off made in
     * between cancels the start.
     */
    private val switchIntent = SwitchIntent()
    private var pendingConnect = false             // тап пришёл в фоне — ждём возврата
    /**
     * Set when VPN consent comes back OK and consumed once in `onResume`, which then calls
     * `startTunnel` if the tunnel is not already active.
     */
    private var startAfterConsent = false
    /**
     * The state seen by the previous `render()`. Transitions are detected against it: entering
     * CONNECTED loads the exit country, becoming active resets the scale, and a fresh FAILED or
     * REVOKED is reported to `switchIntent.observe`.
     */
    private var lastState = WlState.OFF
    /** Сбой требует входа в аккаунт — окно входа открывается только по нажатию. */
    private var failNeedsLogin = false
    private var linkSheet: Sheet? = null
    private var linkInput: EditText? = null
    private var linkStatus: TextView? = null
    private var linkSave: TextView? = null

    /**
     * The theme is set before `super.onCreate`, views are bound before listeners are attached, and
     * `exit` is built before the first `render()`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Telrodex)
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(SpaceBackground(resources.displayMetrics.density))
        // Lets content lay out behind the system bars, with `SpaceBackground` as the window
        // background.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setContentView(R.layout.allowlist_main)
        bindViews()
        toggle.setOnClickListener { onToggle() }
        actionMain.setOnClickListener { onAction() }
        actionStop.setOnClickListener { stopTunnel() }
        countryChange.setOnClickListener { openCountries() }
        countryCard.setOnClickListener { openCountries() }
        findViewById<View>(R.id.menu).setOnClickListener { openMenu() }
        findViewById<View>(R.id.batteryAllow).setOnClickListener { askBattery() }
        // Hiding the battery card is stored permanently; the `render()` that follows recomputes
        // its visibility right away.
        findViewById<View>(R.id.batteryClose).setOnClickListener {
            prefs.edit().putBoolean("battery_hidden", true).apply(); render()
        }
        // On API 33 and later, the notification permission is requested at creation if it is
        // missing.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQ_NOTES)

        // Панель выбора страны выхода.
        exit = ExitPanel(
            ExitPoller(ExitApi()),
            { AllowlistStatus.state == WlState.CONNECTED ||
                AllowlistStatus.state == WlState.WAITING_SERVER },
            { renderCountry(); renderCountrySheet() },
            ::showToast,
        )
        // `exit`, built just above, gets an exit poller, a predicate that is true only while the
        // state is CONNECTED or WAITING_SERVER, a redraw of the country card and sheet, and
        // `showToast` for messages. Setting `lastState` to the current state means the first
        // render sees no transition: an already connected session neither reloads the exit nor
        // resets the scale from here.
        lastState = AllowlistStatus.state
        // The phone's network is read synchronously so the first frame already shows it.
        // `onResume` reads it again.
        phoneNet = currentPhoneNet()
        render()
        // Runs in the background; until it finishes `profile` is null. While it is null, neither
        // the no-profile nor the bad-profile case is shown, and the country card reads as loading.
        readProfile()
        // A launch intent can already carry a link from the bot; `takeLink` opens the link sheet
        // with it filled in.
        takeLink(intent)
    }

    /** Кэширует findViewById — вью едины на весь жизненный цикл Activity. */
    private fun bindViews() {
        strip = findViewById(R.id.strip)
        stripDot = findViewById(R.id.stripDot)
        stripTitle = findViewById(R.id.stripTitle)
        timer = findViewById(R.id.timer)
        stripLine = findViewById(R.id.stripLine)
        toggle = findViewById(R.id.toggle)
        gaugeCard = findViewById(R.id.gaugeCard)
        gauge = findViewById(R.id.gauge)
        gaugeValue = findViewById(R.id.gaugeValue)
        gaugeSub = findViewById(R.id.gaugeSub)
        actionCard = findViewById(R.id.actionCard)
        actionTitle = findViewById(R.id.actionTitle)
        actionText = findViewById(R.id.actionText)
        actionMain = findViewById(R.id.actionMain)
        actionStop = findViewById(R.id.actionStop)
        chRing = findViewById(R.id.chRing)
        chLabel = findViewById(R.id.chLabel)
        chValue = findViewById(R.id.chValue)
        netIcon = findViewById(R.id.netIcon)
        netValue = findViewById(R.id.netValue)
        pulseLabel = findViewById(R.id.pulseLabel)
        pulse = findViewById(R.id.pulse)
        pulseText = findViewById(R.id.pulseText)
        sesLabel = findViewById(R.id.sesLabel)
        sesValue = findViewById(R.id.sesValue)
        sesSub = findViewById(R.id.sesSub)
        countryCard = findViewById(R.id.countryCard)
        flag = findViewById(R.id.flag)
        countryName = findViewById(R.id.countryName)
        countrySub = findViewById(R.id.countrySub)
        countryChange = findViewById(R.id.countryChange)
        switchCard = findViewById(R.id.switchCard)
        switchRows = findViewById(R.id.switchRows)
        batteryCard = findViewById(R.id.batteryCard)
        toastView = findViewById(R.id.toast)

        // Clips the logo to the outline of its background shape.
        findViewById<ImageView>(R.id.logo).clipToOutline = true
        shade(findViewById(R.id.brand), vertical = true,
            Color.WHITE, 0xFFB9B4D9.toInt(), 0xFF8E88B8.toInt())
        shade(timer, vertical = false, 0xFFA5F3FC.toInt(), 0xFFE9D5FF.toInt())
    }

    /** Градиентная заливка текста: вертикальная для названия, горизонтальная для таймера. */
    private fun shade(view: TextView, vertical: Boolean, vararg colors: Int) {
        // The listener runs on every layout, so the gradient follows the current size. The
        // vertical gradient spans the view's height. The horizontal one spans the measured text
        // width, at least 1 px, so a text measuring 96 px gets colours from x=0 to 96 whatever the
        // view width.
        view.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val w = view.paint.measureText(view.text.toString()).coerceAtLeast(1f)
            view.paint.shader = if (vertical)
                LinearGradient(0f, 0f, 0f, (b - t).toFloat(), colors, null, Shader.TileMode.CLAMP)
            else LinearGradient(0f, 0f, w, 0f, colors, null, Shader.TileMode.CLAMP)
            // Redraws only once the view has a positive width; the new shader is still stored when
            // the width is zero.
            if (r - l > 0) view.invalidate()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that reaches the running screen goes the same way as a link at launch.
        takeLink(intent)
    }

    /** Ссылка вида belrilix:… из бота открывает окно ссылки с подставленным текстом. */
    private fun takeLink(intent: Intent?) {
        val data = intent?.data ?: return
        // Only `ACTION_VIEW` intents with the `belrilix` scheme are taken, and the whole URI
        // string becomes the prefill. Any other intent is ignored.
        if (intent.action == Intent.ACTION_VIEW && data.scheme == "belrilix") openLink(data.toString())
    }

    /**
     * Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular counts as WIFI. Null
     * capabilities give NONE, and any other transport gives OTHER.
     */
    private fun kindOf(caps: NetworkCapabilities?) = when {
        caps == null -> NetKind.NONE
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetKind.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetKind.MOBILE
        else -> NetKind.OTHER
    }

    /**
     * No active network, or a lookup that throws, both give NONE.
     */
    private fun currentPhoneNet() = try {
        kindOf(connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) })
    } catch (_: RuntimeException) { NetKind.NONE }

    /**
     * Callbacks arrive off the main thread. `update` only posts the change, and the posted block
     * checks that this object is still the registered `netWatch` and that the screen is resumed,
     * so a callback arriving after `onPause` changes nothing.
     */
    private fun newNetWatch() = object : ConnectivityManager.NetworkCallback() {
        private fun update(kind: NetKind) = main.post {
            // Колбэк мог прийти уже после отписки — устаревший объект ничего не меняет.
            if (netWatch !== this || isDestroyed || !resumed) return@post
            phoneNet = kind
            render()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            update(kindOf(caps))
        }

        // Losing the default network forces NONE instead of keeping the last known kind.
        override fun onLost(network: Network) {
            // Реальный обрыв — «нет сети», а не тихое «Wi-Fi».
            update(NetKind.NONE)
        }
    }

    /**
     * `resumed` is set first, so updates posted by the callback registered below pass their check.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        Motion.resume()
        BatteryHelper.isOk(this)
        // Сеть могла смениться, пока мы были свёрнуты — читаем заново.
        phoneNet = currentPhoneNet()
        // register/unregister обязаны быть парными.
        if (netWatch == null) {
            val watch = newNetWatch()
            // If registration throws, `netWatch` stays null and the next `onResume` tries again.
            // `onPause` only unregisters a callback that was actually registered.
            netWatch = try {
                connectivity.registerDefaultNetworkCallback(watch)
                watch
            } catch (_: RuntimeException) { null }
        }
        // The listener is attached and then `render()` runs, so anything that changed while the
        // screen was paused shows at once.
        AllowlistStatus.listen(listener)
        exit.resume()
        render()
        // Starts the timer tick; `onPause` removes it, so it never runs while the screen is
        // paused.
        main.post(ticker)
        // There are two ways to resume a pending start. After consent was granted, `startTunnel`
        // runs unless the tunnel already came up. After a tap that arrived while the screen was
        // paused, the consent step is run now.
        if (startAfterConsent) {
            startAfterConsent = false
            if (!AllowlistStatus.state.active) startTunnel() else render()
        } else if (pendingConnect && !AllowlistStatus.state.active) askConsentAndStart()
    }

    /**
     * Undoes `onResume` in reverse. The blink animation is cancelled and the alpha reset so the
     * network label never stays dimmed, and `netWatch` is nulled so posts already queued by the
     * old callback are discarded.
     */
    override fun onPause() {
        resumed = false
        AllowlistStatus.unlisten(listener)
        exit.pause()
        Motion.pause()
        main.removeCallbacks(ticker)
        blink?.cancel(); blink = null; netValue.alpha = 1f
        netWatch?.let {
            try { connectivity.unregisterNetworkCallback(it) } catch (_: RuntimeException) { }
        }
        netWatch = null
        super.onPause()
    }

    /**
     * The listener is removed again and the exit panel stopped. Every open sheet is dismissed at
     * once and its field cleared.
     */
    override fun onDestroy() {
        // Опрос страны и открытые листы уходят вместе с Activity.
        AllowlistStatus.unlisten(listener); exit.stop(); blink?.cancel()
        listOf(countrySheet, linkSheet, menuSheet, accountSheet, journalSheet)
            .forEach { it?.dismissNow() }
        countrySheet = null; linkSheet = null
        menuSheet = null; accountSheet = null; journalSheet = null; super.onDestroy()
    }

    /**
     * Re-posts itself aligned to the next whole second of uptime. At uptime 12 345 ms the delay is
     * 1 000 − 345 = 655 ms, so the next run lands at 13 000 and the seconds digit changes on time.
     */
    private val ticker = object : Runnable {
        override fun run() {
            renderTimer()
            main.postDelayed(this, 1_000 - SystemClock.uptimeMillis() % 1_000)
        }
    }

    /**
     * Kept as one instance, so the `unlisten` calls remove exactly the lambda that `listen` added.
     */
    private val listener: () -> Unit = { render() }

    /**
     * Rebuilds the whole screen from `AllowlistStatus.state` and `live`. It works out a few flags,
     * records the state for transition checks, then draws the strip, toggle, slot card, tiles,
     * switch list, country card and battery card. Every branch below depends on the flags computed
     * here.
     */
    private fun render() {
        val state = AllowlistStatus.state
        val live = AllowlistStatus.live

        // Намерение переключателя сверяем с реальным состоянием тоннеля.
        switchIntent.observe(
            state.active,
            (state == WlState.FAILED || state == WlState.REVOKED) && state != lastState,
            SystemClock.elapsedRealtime(),
        )
        // `on` holds only while the desired value is exactly true. `stopping` also covers a user
        // who asked to turn off while the tunnel is still active.
        val on = switchIntent.desired == true
        val stopping = state == WlState.STOPPING || (switchIntent.desired == false && state.active)
        // A check is shown when a check URL exists or the state is CHECK, but never during
        // stopping.
        val checking = !stopping && (AllowlistStatus.checkUrl != null || state == WlState.CHECK)
        // A failure is hidden while the user wants the tunnel on, so a retry draws as busy instead
        // of the old error.
        val failed = (state == WlState.FAILED || state == WlState.REVOKED) && !on
        // Both of these are false while `profile` is null (not yet loaded), so no profile prompt
        // flashes at startup.
        val noProfile = profile?.let { !it.saved } == true
        val badProfile = profile?.let { it.saved && !it.usable } == true
        // Незавершённое переключение канала — только пока тоннель активен.
        val sw = AllowlistStatus.switches().firstOrNull()
            ?.takeIf { it.recoveredInMs == null && state.active }
        // Busy means wanted on, or active but not yet connected. For example, desired on with
        // state OFF gives busy; CONNECTED with no pending request does not.
        val busy = !checking && !stopping &&
            (on || (state.active && state != WlState.CONNECTED))

        // При переходе в «подключено» сразу загружаем страну выхода.
        if (state == WlState.CONNECTED && lastState != WlState.CONNECTED) exit.load()

        // Новая сессия — шкала скорости заново.
        if (state.active && !lastState.active) scale.reset()
        // Updated right after the transition checks, so each transition is acted on only once.
        lastState = state

        // ---- статус-полоса и переключатель ----
        val stripTone = when {
            stopping -> StripTone.OFF
            checking -> StripTone.WARN
            failed -> StripTone.BAD
            state == WlState.CONNECTED -> StripTone.ON
            busy -> StripTone.BUSY
            else -> StripTone.OFF
        }
        strip.tone = stripTone

        // BUSY shares the ON tone on the toggle and differs only in the colour of the dot.
        val tone = when (stripTone) {
            StripTone.ON, StripTone.BUSY -> ToggleSwitch.Tone.ON
            StripTone.WARN -> ToggleSwitch.Tone.WARN
            StripTone.BAD -> ToggleSwitch.Tone.BAD
            StripTone.OFF -> ToggleSwitch.Tone.OFF
        }
        toggle.tone = tone
        // The toggle's position comes from `switchIntent.isOn`, so it can already show on before
        // the tunnel reports active.
        val shownOn = switchIntent.isOn(state.active, state == WlState.STOPPING)
        toggle.setOn(shownOn)
        toggle.contentDescription = if (shownOn) "Отключить" else "Подключить"

        // A fresh oval drawable is made on every render, coloured by the strip tone.
        val dot = GradientDrawable()
        dot.shape = GradientDrawable.OVAL
        dot.setColor(when (stripTone) {
            StripTone.ON -> 0xFF34D399.toInt()
            StripTone.BUSY -> 0xFFA78BFA.toInt()
            StripTone.WARN -> 0xFFFBBF24.toInt()
            StripTone.BAD -> 0xFFF87171.toInt()
            StripTone.OFF -> 0xFF8E88B8.toInt()
        })
        stripDot.background = dot
        // The title uses its own priority: WAITING_SERVER is tested before busy, and FAILED or
        // REVOKED can only be reached when neither stopping, check, connected nor busy applies.
        stripTitle.text = when {
            stopping -> "Отключаем…"
            checking -> "Нужна проверка"
            state == WlState.CONNECTED -> "Подключено"
            state == WlState.WAITING_SERVER -> "Почти готово…"
            busy -> "Подключение…"
            state == WlState.FAILED -> "Не удалось подключиться"
            state == WlState.REVOKED -> "VPN выключен системой"
            noProfile -> "Нет профиля"
            else -> "Отключено"
        }
        stripTitle.setTextColor(if (stripTone == StripTone.OFF) 0xFFC9C3EE.toInt() else 0xFFE9E6FF.toInt())

        // The timer shows only while connected and neither checking nor stopping; `renderTimer` is
        // called right away so it does not wait for the next tick.
        val showTimer = state == WlState.CONNECTED && !checking && !stopping
        timer.visibility = if (showTimer) View.VISIBLE else View.GONE
        if (showTimer) renderTimer()

        // A null line hides the subtitle. A channel switch in progress takes priority over the
        // check hint while connected or checking.
        val (line, lineTone) = when {
            stopping -> null to UiText.Tone.NEUTRAL
            sw != null && (state == WlState.CONNECTED || checking) ->
                UiText.switching(sw.from.name, sw.to.name) to UiText.Tone.WARN
            checking -> "«я не робот» — одно касание" to UiText.Tone.WARN
            showTimer -> null to UiText.Tone.NEUTRAL
            state == WlState.WAITING_SERVER -> "каналы есть, ждём ответа сервера" to UiText.Tone.NEUTRAL
            // While busy, the channel count shows once live stats report a total above 0, for
            // example 5 of 12 streams; before that, a generic collecting message shows.
            busy -> (live?.takeIf { it.total > 0 }
                ?.let { UiText.channels(it.streams, it.total, true).lowercase() }
                ?: "собираем каналы связи…") to UiText.Tone.NEUTRAL
            state == WlState.FAILED -> shortReason() to UiText.Tone.BAD
            state == WlState.REVOKED -> "возможно, включилось другое VPN-приложение" to UiText.Tone.BAD
            noProfile -> "добавьте ссылку из бота" to UiText.Tone.NEUTRAL
            else -> TileText.lastTime(
                prefs.getLong("last_end", 0L), System.currentTimeMillis(),
            ) to UiText.Tone.NEUTRAL
        }
        stripLine.visibility = if (line == null) View.GONE else View.VISIBLE
        stripLine.text = line
        stripLine.setTextColor(if (lineTone == UiText.Tone.NEUTRAL) 0xFF9C95C9.toInt() else Palette.tone(lineTone))

        // ---- карточка действия <-> скоростномер (один слот) ----
        val wanted = when {
            checking -> Slot.CHECK
            failed -> Slot.FAILED
            noProfile && !state.active -> Slot.NO_PROFILE
            badProfile && !state.active -> Slot.BAD_PROFILE
            else -> Slot.GAUGE
        }
        showSlot(wanted)
        when (wanted) {
            Slot.CHECK -> {
                // The check card adds a warning when notifications are blocked. Its main button
                // stays disabled at 0.6 alpha until a check URL exists, and the stop button is
                // shown.
                action("Подтвердите, что вы не робот",
                    "Сервис подключения попросил проверку. Это одно нажатие — дальше всё вернётся само." +
                        if (AllowlistStatus.checkNoticeBlocked)
                            " Уведомления TELRODEX выключены — включите их, чтобы не пропускать проверку, когда приложение закрыто." else "",
                    if (AllowlistStatus.checkUrl != null) "Пройти проверку" else "Ждём страницу проверки…", amber = true, stop = true)
                // Must follow `action()`, which enables the button and sets it fully opaque on
                // every call.
                actionMain.isEnabled = AllowlistStatus.checkUrl != null
                actionMain.alpha = if (actionMain.isEnabled) 1f else 0.6f
            }
            Slot.FAILED -> {
                // Окно входа само не открываем — только предлагаем кнопкой.
                failNeedsLogin = state != WlState.REVOKED &&
                    VkAccount.asksToSignIn(AllowlistStatus.detail)
                // The card title reuses the strip title set above, so both always read the same,
                // which makes the order of these steps matter.
                action(
                    stripTitle.text.toString(),
                    when {
                        state == WlState.REVOKED ->
                            "Возможно, включилось другое VPN-приложение. Нажмите «Повторить» или включите переключатель."
                        else -> ScreenWords.scrub(AllowlistStatus.detail.trim())
                            .ifBlank { "Проверьте интернет и нажмите «Повторить»." }
                    },
                    if (failNeedsLogin) "Войти" else "Повторить", failNeedsLogin, stop = false,
                )
            }
            Slot.NO_PROFILE -> action("Добавьте ссылку из бота",
                "В боте TELRODEX нажмите «Открыть в приложении» — " +
                    "или скопируйте ссылку для Android и вставьте её здесь.",
                "Вставить ссылку", amber = false, stop = false)
            Slot.BAD_PROFILE -> action("Профиль не подходит",
                "Получите в боте новую ссылку для Android и добавьте её сюда.",
                "Вставить ссылку", amber = false, stop = false)
            // GAUGE is the only slot that draws the gauge. The other slots leave the gauge as it
            // was last drawn.
            Slot.GAUGE -> renderGauge(state, live, busy, stopping)
        }

        // ---- счётчики / сеть / пульс / сессия ----
        renderTiles(state, live, checking, busy, sw != null)
        renderSwitches()

        // ---- страна выхода ----
        renderCountry()

        // ---- карточка батареи: без подключения, без разрешения и пока не скрыта ----
        batteryCard.visibility = if (!state.active && !AllowlistStatus.batteryOk &&
            prefs.getBoolean("battery_hidden", false).not() && profile?.saved == true)
            View.VISIBLE else View.GONE
    }

    // ---- скоростномер / плитки ---------------------------------------------

    /** Первая содержательная строка причины для статус-полосы. */
    private fun shortReason(): String =
        ScreenWords.scrub(AllowlistStatus.detail.trim()).substringBefore('\n')
            .ifBlank { "нажмите «Повторить»" }
            .let { if (it.length > 60) it.take(58).trimEnd() + "…" else it }

    /** Показывает нужный слот и прячет второй; при первом показе — без анимации. */
    private fun showSlot(want: Slot) {
        val wasAction = slot != null && slot != Slot.GAUGE
        val wantAction = want != Slot.GAUGE
        val initial = slot == null
        slot = want
        if (!initial && wasAction == wantAction) return
        val front = if (want == Slot.GAUGE) gaugeCard else actionCard
        val back = if (want == Slot.GAUGE) actionCard else gaugeCard
        // With animations off system-wide, or on the first call, the swap is instant.
        if (initial || !ValueAnimator.areAnimatorsEnabled()) {
            front.visibility = View.VISIBLE; front.alpha = 1f; back.visibility = View.GONE; return
        }
        back.animate().cancel(); front.animate().cancel()
        back.animate().alpha(0f).setDuration(140).withEndAction { back.visibility = View.GONE }.start()
        front.alpha = 0f; front.translationY = 8 * density
        front.visibility = View.VISIBLE
        front.animate().alpha(1f).translationY(0f).setStartDelay(90).setDuration(220).start()
    }

    /** Заполняет карточку действия. */
    private fun action(title: String, detail: String, primary: String,
                       amber: Boolean, stop: Boolean) {
        actionMain.isEnabled = true; actionMain.alpha = 1f
        actionTitle.text = title
        actionText.text = detail
        actionMain.text = primary
        actionMain.setBackgroundResource(if (amber) R.drawable.mx_btn_amber else R.drawable.mx_btn_grad)
        actionMain.setTextColor(if (amber) 0xFF1A1000.toInt() else 0xFF0B0820.toInt())
        actionMain.outlineSpotShadowColor = if (amber) 0xFFF59E0B.toInt() else 0xFF22D3EE.toInt()
        actionMain.outlineAmbientShadowColor = actionMain.outlineSpotShadowColor
        actionStop.visibility = if (stop) View.VISIBLE else View.GONE
    }

    /**
     * The main button depends on the current slot. On FAILED it opens sign-in when needed, and
     * otherwise taps the intent as if from off, starting only when `tap` answers CONNECT. Every
     * other slot, including GAUGE and null, opens the link sheet.
     */
    private fun onAction() {
        when (slot) {
            Slot.CHECK -> openCheck()
            Slot.FAILED -> if (failNeedsLogin) openAccount()
                           else if (switchIntent.tap(false, false,
                               SystemClock.elapsedRealtime()) == SwitchIntent.Act.CONNECT) {
                                   render(); startConnect()
                           }
            else -> openLink(null)
        }
    }

    /** Скоростномер: живая скорость, ожидание подключения или подсказка включить. */
    private fun renderGauge(state: WlState, live: LiveStats?, busy: Boolean, stopping: Boolean) {
        if (!stopping && (state == WlState.CONNECTED ||
                state == WlState.WAITING_SERVER) && live != null) {
            gauge.busy = false; gauge.dim = false
            // Samples at most once every 900 ms however often `render()` runs, so history and
            // scale follow time and not the number of redraws.
            if (SystemClock.elapsedRealtime() - lastSample >= 900) {
                lastSample = SystemClock.elapsedRealtime()
                history.add(live.rxRate, live.txRate)
                scale.update(live.rxRate)
            }
            // The peak marker is the largest download in the history, or 0 when the history is
            // empty. Both needle and peak go through the same scale.
            val peak = history.downs().maxOrNull() ?: 0L
            gauge.set(scale.fraction(live.rxRate), scale.fraction(peak))
            gaugeValue.textSize = 30f; gaugeValue.setTextColor(0xFF67E8F9.toInt())
            gaugeValue.text = speedText(live.rxRate)
            gaugeSub.text = uploadText(live.txRate)
            gaugeCard.contentDescription = "Загрузка ${UiText.speed(live.rxRate)}, " +
                "отдача ${UiText.speed(live.txRate)}"
        } else if (busy || stopping || state.active) {
            // В переходных состояниях историю скорости не сбрасываем.
            gauge.dim = false; gauge.busy = true
            gaugeValue.textSize = 20f; gaugeValue.setTextColor(0xFFE9E6FF.toInt())
            gaugeValue.text = if (stopping) "Отключаем…" else "Подключаем…"
            gaugeSub.text = live?.takeIf { it.total > 0 }
                ?.let { UiText.channels(it.streams, it.total, true) } ?: "секунду…"
            gaugeCard.contentDescription = gaugeValue.text
        } else {
            // Only the idle branch clears the history and zeroes the dimmed gauge.
            history.clear(); gauge.busy = false; gauge.dim = true; gauge.set(0f, 0f)
            gaugeValue.textSize = 15f; gaugeValue.setTextColor(0xFFC9C3EE.toInt())
            gaugeValue.text = "Включите переключатель,\nчтобы подключить"
            gaugeSub.text = ""
            gaugeCard.contentDescription = "Включите переключатель, чтобы подключить"
        }
    }

    /**
     * The network kind comes from the tunnel's live stats when present, otherwise from the phone's
     * callback. `connected` also covers busy, so the live tiles show while a connection is being
     * set up.
     */
    private fun renderTiles(state: WlState, live: LiveStats?, checking: Boolean,
                            busy: Boolean, switching: Boolean) {
        val connected = state.active || busy
        val net = live?.network ?: phoneNet
        netIcon.set(when (net) {
            NetKind.WIFI -> SignalIcon.Kind.WIFI; NetKind.MOBILE -> SignalIcon.Kind.MOBILE
            NetKind.NONE -> SignalIcon.Kind.NONE; NetKind.OTHER -> SignalIcon.Kind.OTHER
        })
        netValue.text = if (switching) "Переключение…" else UiText.netTitle(net.name)
        blinkNetwork(switching)

        val down = live?.rxTotal ?: 0L
        val up = live?.txTotal ?: 0L

        if (connected) {
            chLabel.text = "Каналы"
            // Во время проверки кольцо каналов — жёлтое.
            val streams = live?.streams ?: 0
            val total = live?.total ?: 0
            chRing.setTint(if (checking) 0xFFFBBF24.toInt() else 0xFF22D3EE.toInt())
            // With no total known, the ring is drawn against 12. For example, 3 streams with total
            // 0 draw as 3 of 12, while the text says the streams are connecting.
            chRing.set(streams, if (total > 0) total else 12)
            chValue.text = when {
                checking && streams == 0 -> small("ждут проверки")
                total <= 0 -> small("подключаются")
                else -> countText(streams, total)
            }

            pulseLabel.text = "Связь"
            // No live stats become an age of −1 for `Pulse.of`.
            val ago = live?.handshakeAgeSec ?: -1L
            val raw = Pulse.of(ago, state == WlState.CONNECTED)
            // Пока подключаемся, отсутствие пульса показываем как ожидание.
            pulse.pulse = if (busy && raw == Pulse.OFF) Pulse.WAIT else raw
            pulseText.text = pulse.pulse.text
            pulseText.setTextColor(if (pulse.pulse.tone == UiText.Tone.NEUTRAL) 0xFF9C95C9.toInt()
                else Palette.tone(pulse.pulse.tone))

            // Session traffic is download plus upload, with `TileText.split` giving the breakdown.
            sesLabel.text = "За сеанс"
            sesValue.text = UiText.bytes(down + up)
            sesSub.text = TileText.split(down, up)
        } else {
            // Без подключения — итоги прошлого сеанса или прочерки.
            val used = prefs.getLong("last_ms", 0)
            val end = prefs.getLong("last_end", 0)
            chLabel.text = "Длился"
            chRing.setTint(0xFF22D3EE.toInt()); chRing.set(0, 12, "")
            chValue.text = if (end > 0) UiText.duration(used) else "—"
            pulseLabel.text = "Макс. скорость"
            pulse.pulse = Pulse.OFF
            val peak = prefs.getLong("last_peak", 0)
            pulseText.text = if (end > 0) TileText.peak(peak) else "—"
            pulseText.setTextColor(0xFF67E8F9.toInt())
            sesLabel.text = "Трафик"
            sesValue.text = if (end > 0) UiText.bytes(prefs.getLong("last_bytes", 0)) else "—"
            sesSub.text = if (end > 0) "прошлый сеанс" else "ещё не было"
        }
    }

    /**
     * `since` is a start time on the `elapsedRealtime` clock; 0 means unknown and shows all zeros.
     * The last two characters, the seconds of a text such as "00:12:05", are drawn at reduced
     * alpha.
     */
    private fun renderTimer() {
        val since = AllowlistStatus.live?.connectedSinceMs ?: 0L
        if (timer.visibility != View.VISIBLE) return
        val text = if (since > 0) UiText.timer(SystemClock.elapsedRealtime() - since) else "00:00:00"
        // Две последние цифры (секунды) — приглушённые.
        val sp = SpannableStringBuilder(text)
        sp.setSpan(ForegroundColorSpan(0xBFFFFFFF.toInt()), sp.length - 2, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        timer.text = sp
    }

    /**
     * The number keeps the gauge's text size and colour, while the space and unit after it are
     * drawn at 14 sp in a muted colour.
     */
    private fun speedText(bps: Long): CharSequence {
        val (num, unit) = UiText.gaugeParts(bps)
        val sp = SpannableStringBuilder(num).append(" ").append(unit)
        val i = num.length
        sp.setSpan(AbsoluteSizeSpan(14, true), i, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(ForegroundColorSpan(0xFFA9A3D6.toInt()), i, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * Only the speed value after the fixed upload prefix is coloured and bold.
     */
    private fun uploadText(bps: Long): CharSequence {
        val sp = SpannableStringBuilder("↑ отдача ")
        val i = sp.length
        sp.append(UiText.speed(bps))
        sp.setSpan(ForegroundColorSpan(0xFFD8B4FE.toInt()), i, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(StyleSpan(Typeface.BOLD), i, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * `up` is clamped to 0..total, so 14 of 12 shows as "12 из 12". The " из N" tail is smaller
     * and muted. Callers reach this only with total above 0.
     */
    private fun countText(up: Int, total: Int): CharSequence {
        val sp = SpannableStringBuilder(up.coerceIn(0, total).toString()).append(" из $total")
        val i = sp.length - (" из $total".length)
        sp.setSpan(AbsoluteSizeSpan(12, true), i, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(ForegroundColorSpan(0xFF9C95C9.toInt()), i, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(StyleSpan(Typeface.NORMAL), i, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * Draws a whole short status text in the tile's small muted style.
     */
    private fun small(text: String) = SpannableStringBuilder(text).also {
        it.setSpan(AbsoluteSizeSpan(12, true), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        it.setSpan(ForegroundColorSpan(0xFF9C95C9.toInt()), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        it.setSpan(StyleSpan(Typeface.NORMAL), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Подпись сети мигает, пока соединение переключается; по окончании — снова ровная. */
    private fun blinkNetwork(on: Boolean) {
        when {
            on && blink == null && resumed && ValueAnimator.areAnimatorsEnabled() -> {
                blink = ObjectAnimator.ofFloat(netValue, View.ALPHA, 1f, 0.35f).apply {
                    duration = 650; repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE; start()
                }
            }
            !on -> blink?.let { it.cancel(); blink = null; netValue.alpha = 1f }
        }
    }

    /** Три последних переключения канала. */
    private fun renderSwitches() {
        val list = AllowlistStatus.switches()
        if (list === shownSwitches) return
        shownSwitches = list
        switchCard.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        switchRows.removeAllViews()
        for (ev in list.take(3)) {
            val row = UiText.switchRow(ev.atMs, ev.from.name, ev.to.name, ev.recoveredInMs, ev.note)
            val line = SpannableStringBuilder(row.time)
            line.setSpan(ForegroundColorSpan(0xFF67E8F9.toInt()), 0, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            line.setSpan(StyleSpan(Typeface.BOLD), 0, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            line.append("  ").append(row.route).append(" · ")
            val i = line.length; line.append(row.result)
            line.setSpan(ForegroundColorSpan(Palette.tone(row.tone)), i, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            switchRows.addView(TextView(this).apply {
                text = line; textSize = 12.5f; setTextColor(0xFFC9C3EE.toInt())
                fontFeatureSettings = "tnum"
                contentDescription = row.text; maxLines = 1
                setPadding(0, (5 * density).toInt(), 0, 0)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    // ---- страна выхода ---------------------------------------------------------

    private fun renderCountry() {
        val state = AllowlistStatus.state
        val profile = profile
        // Карточку страны прячем, пока профиль не сохранён.
        countryCard.visibility =
            if (profile != null && !profile.saved) View.GONE else View.VISIBLE
        val view = exit.state
        if (view == null) {
            flag.setImageDrawable(FlagDrawable.of(this, "", ""))
            countryName.text = if (exit.loading || profile == null) "Загружаем…" else "—"
            val status = exit.error ?: when {
                profile?.saved == true && profile.usable && profile.cid == null ->
                    ExitText.BAD_LINK
                exit.hasProfile -> null
                else -> "Сначала добавьте ссылку из бота"
            }
            setCountrySub(status, UiText.Tone.NEUTRAL)
            return
        }
        // The flag and name follow the wanted country. The subtitle priority is switching, then
        // panel note, error, paused device, wanted country still differing from the current one,
        // and direct mode. The tone follows the same order.
        val current = view.current; val want = view.want
        flag.setImageDrawable(FlagDrawable.of(this, want.cc, want.label))
        countryName.text = UiText.label(want.label).name
        val note = exit.note
        setCountrySub(
            when {
                exit.busyCc != null -> "Переключаем…"
                note != null -> note.first
                exit.error != null -> exit.error
                view.suspended -> "⏸ Устройство на паузе — выбор сохранится"
                want.cc != current.cc -> "сейчас: ${UiText.label(current.label).name} · применяется…"
                want.cc == "direct" -> "напрямую через наш сервер"
                else -> null
            },
            when {
                exit.busyCc != null -> UiText.Tone.WARN
                note != null -> note.second
                exit.error != null -> UiText.Tone.NEUTRAL
                view.suspended -> UiText.Tone.WARN
                want.cc != current.cc -> UiText.Tone.WARN
                else -> UiText.Tone.NEUTRAL
            },
        )
    }

    /**
     * A null or blank text hides the subtitle; a neutral tone uses the muted colour.
     */
    private fun setCountrySub(text: String?, tone: UiText.Tone) {
        countrySub.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        countrySub.text = text
        countrySub.setTextColor(
            if (tone == UiText.Tone.NEUTRAL) 0xFF9C95C9.toInt() else Palette.tone(tone))
    }

    /** Лист выбора страны выхода; без сохранённого профиля — окно ссылки. */
    private fun openCountries() {
        if (countrySheet?.isShowing == true) return
        if (profile?.saved != true) {
            openLink(null); return
        }
        val sheet = Sheet(this, "Страна выхода",
            "Переключение за несколько секунд, заново настраивать ничего не нужно")
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val status = TextView(this).apply {
            textSize = 13f; setTextColor(0xFF9C95C9.toInt()); gravity = Gravity.CENTER
            setPadding(0, (8 * density).toInt(), 0, (4 * density).toInt())
        }
        sheet.body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(CappedScroll(this@AllowlistMainActivity).apply {
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(body)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        sheet.setOnClosed {
            if (countrySheet === sheet) {
                countrySheet = null; countryRows = null; countryStatus = null
            }
            exit.sheet(false)
        }
        countrySheet = sheet; countryRows = body; countryStatus = status
        renderCountrySheet()
        sheet.show()
        exit.sheet(true)
    }

    /**
     * Does nothing unless a country sheet is open. It removes and rebuilds every row each time the
     * exit panel reports a change, so each row's tap and marks always match the latest state.
     */
    private fun renderCountrySheet() {
        val body = countryRows ?: return
        val status = countryStatus ?: return
        val view = exit.state
        body.removeAllViews()
        if (view == null) {
            status.text = exit.error ?: "Загружаем список стран…"
            status.visibility = View.VISIBLE
            return
        }
        view.choices.forEach { choice ->
            val row = layoutInflater.inflate(R.layout.mx_country_row, body, false)
            val rendered = UiText.countryRow(choice.cc, choice.ok, view.want.cc,
                view.current.cc, exit.busyCc)
            val busy = choice.cc == exit.busyCc
            row.findViewById<ImageView>(R.id.rowFlag)
                .setImageDrawable(FlagDrawable.of(this, choice.cc, choice.label))
            row.findViewById<TextView>(R.id.rowName).text = UiText.label(choice.label).name
            rendered.sub.also { text ->
                row.findViewById<TextView>(R.id.rowSub).text = text
                row.findViewById<TextView>(R.id.rowSub).visibility =
                    if (text == null) View.GONE else View.VISIBLE
            }
            row.findViewById<ProgressBar>(R.id.rowBusy).visibility =
                if (busy) View.VISIBLE else View.GONE
            row.findViewById<TextView>(R.id.rowMark).visibility =
                if (rendered.selected && !busy) View.VISIBLE else View.GONE
            if (rendered.selected) row.setBackgroundResource(R.drawable.mx_row_sel)
            // Недоступную страну не прячем, а приглушаем.
            row.alpha = if (!choice.ok && !rendered.selected && choice.cc != view.current.cc) 0.42f else 1f
            row.contentDescription = UiText.label(choice.label).name +
                rendered.sub?.let { ", $it" }.orEmpty()
            // `rendered.tap` is captured when the row is built; because rows are rebuilt on every
            // update, it never goes stale for long.
            row.setOnClickListener {
                when (rendered.tap) {
                    UiText.Tap.WAIT -> countrySheet?.toast(
                        "Подождите, переключаем страну…", UiText.Tone.NEUTRAL)
                    UiText.Tap.ALREADY -> countrySheet?.toast(
                        "Эта страна уже выбрана", UiText.Tone.NEUTRAL)
                    UiText.Tap.UNAVAILABLE -> countrySheet?.toast(
                        "Эта страна временно недоступна", UiText.Tone.NEUTRAL)
                    // Результат не обещаем заранее: строка страны сама
                    // покажет «переключаем», подтверждение или ошибку.
                    UiText.Tap.CHOOSE -> exit.choose(choice.cc)
                }
            }
            body.addView(row)
        }
        // The status below the list shows, in order, the panel note, the error or the
        // paused-device hint, and is hidden when there is none.
        val first = exit.note?.first ?: exit.error ?: if (view.suspended)
            "⏸ Устройство сейчас на паузе — выбор страны сохранится и включится вместе с ним"
        else null
        status.text = first
        status.visibility = if (first == null) View.GONE else View.VISIBLE
    }

    /** Тост — в лист страны, раз он открыт: пилюля под ним пряталась бы. */
    private fun showToast(text: String, tone: UiText.Tone) {
        countrySheet?.takeIf { it.isShowing }?.toast(text, tone)
            ?: Pills.toast(toastView, text, tone)
    }

    // ---- ссылка --------------------------------------------------------------

    /** Окно ссылки из бота: кнопка сканера QR и поле для вставки ссылки. */
    private fun openLink(prefill: String?) {
        if (linkSheet?.isShowing == true) {
            // Повторное открытие второго окна не создаёт.
            prefill?.let { fillLink(it) }; return
        }
        val sheet = Sheet(this, "Ссылка из бота",
            "Наведите камеру на QR из бота — или вставьте ссылку для Android сюда.")
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(TextView(this, null, 0, R.style.MxButton).apply {
            text = "📷 Сканировать QR"
            setOnClickListener { sheet.dismiss(); openScan() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (10 * density).toInt() })
        val form = layoutInflater.inflate(R.layout.mx_link, body, false)
        body.addView(form)
        sheet.body.addView(body)
        linkInput = form.findViewById(R.id.linkInput)
        linkStatus = form.findViewById(R.id.linkStatus)
        linkSave = form.findViewById<TextView>(R.id.linkSave).apply {
            setOnClickListener { onSave() }
        }
        // The keyboard's Done action saves just like the button does.
        linkInput?.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { onSave(); true } else false
        }
        sheet.setOnClosed {
            if (linkSheet !== sheet) return@setOnClosed
            linkSheet = null; linkInput = null; linkStatus = null; linkSave = null
        }
        linkSheet = sheet
        prefill?.let { fillLink(it) }
        sheet.show()
    }

    /**
     * Puts the link in the field and asks the user to press save; it does not save by itself.
     */
    private fun fillLink(link: String) {
        linkInput?.setText(link)
        setLinkStatus("Ссылка получена. Нажмите «Сохранить».", UiText.Tone.NEUTRAL)
    }

    /**
     * Returns null and changes nothing when the link sheet is closed.
     */
    private fun setLinkStatus(text: String, tone: UiText.Tone) = linkStatus?.let {
        it.visibility = View.VISIBLE
        it.text = text
        it.setTextColor(if (tone == UiText.Tone.NEUTRAL) 0xFFC9C3EE.toInt() else Palette.tone(tone))
    }

    /**
     * An empty field gets a warning and nothing else. Otherwise the field is cleared, save is
     * disabled and `check` runs on the worker. A valid link is written, with a message that
     * depends on whether a session is active; NO_RELAY and other reasons get their own errors. On
     * success the sheet closes, a toast shows and `readProfile` refreshes the screen. Save is
     * re-enabled in both outcomes.
     */
    private fun onSave() {
        val input = linkInput ?: return
        val link = input.text.toString().trim()
        if (link.isEmpty()) {
            setLinkStatus("Вставьте ссылку из бота.", UiText.Tone.WARN)
            return
        }
        input.text?.clear()
        linkSave?.isEnabled = false
        background(
            task = {
                when (check(link)) {
                    null -> {
                        file.write(link)
                        true to if (AllowlistStatus.state.active)
                            "Профиль сохранён. Он заработает после переподключения."
                        else "Профиль сохранён. Можно подключаться."
                    }
                    BelriLixConfig.Reason.NO_RELAY ->
                        false to "В ссылке нет данных для подключения. Получите новую ссылку в боте."
                    else ->
                        false to "Не удалось распознать профиль. Скопируйте ссылку для Android целиком."
                }
            },
            onDone = { (ok, message) ->
                linkSave?.isEnabled = true
                if (ok) { linkSheet?.dismiss(); showToast("✅ $message", UiText.Tone.GOOD); readProfile() }
                else setLinkStatus(message, UiText.Tone.BAD)
            },
        )
    }

    // ---- меню настроек ---------------------------------------------------------

    private fun openMenu() {
        // Opens at most one menu. Every row closes the menu before running its action, so a sheet
        // it opens never stacks on top of the menu.
        if (menuSheet?.isShowing == true) return
        val sheet = Sheet(this, "Настройки", null)
        menuSheet = sheet
        sheet.setOnClosed { if (menuSheet === sheet) menuSheet = null }

        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun row(icon: Int, tint: Int, title: String, detail: String?, tap: () -> Unit) {
            rows.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.mx_row)
                minimumHeight = (56 * density).toInt()
                setPadding((10 * density).toInt(), (8 * density).toInt(),
                    (10 * density).toInt(), (8 * density).toInt())
                addView(ImageView(context).apply {
                    setImageResource(icon); setColorFilter(tint)
                    setBackgroundResource(R.drawable.mx_box_cyan)
                    (8 * density).toInt().let { setPadding(it, it, it, it) }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams((34 * density).toInt(), (34 * density).toInt()))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = title; textSize = 15f; setTextColor(0xFFE9E6FF.toInt())
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    })
                    detail?.let { text ->
                        addView(TextView(context).apply {
                            this.text = text; textSize = 12f; setTextColor(0xFF9C95C9.toInt())
                        })
                    }
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = (12 * density).toInt() })
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_chevron); setColorFilter(0xFF9C95C9.toInt())
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams((18 * density).toInt(), (18 * density).toInt()))
                setOnClickListener { sheet.dismiss(); tap() }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (4 * density).toInt() })
        }

        // The link row's title and device subtitle depend on whether a profile is saved; there is
        // no subtitle while the profile is unknown or unsaved.
        row(R.drawable.ic_link, 0xFF67E8F9.toInt(),
            if (profile?.saved == true) "Заменить ссылку из бота" else "Добавить ссылку из бота",
            profile?.let { p -> if (p.saved) "Устройство: ${UiText.profileName(p.name)}" else null },
        ) { openLink(null) }
        row(R.drawable.ic_bars, 0xFF67E8F9.toInt(), "Сканировать QR из бота",
            "навести камеру на QR устройства") { openScan() }
        row(R.drawable.ic_lock, 0xFF67E8F9.toInt(), "Вход в аккаунт",
            "нужен, чтобы подключаться") { openAccount() }
        // Tapping asks for the battery exemption only if it is missing; otherwise it confirms with
        // a toast.
        row(R.drawable.ic_bolt, 0xFFFBBF24.toInt(), "Работа в фоне",
            if (AllowlistStatus.batteryOk) "разрешена"
            else "не разрешена — связь может рваться") {
            if (!AllowlistStatus.batteryOk) askBattery() else showToast(
                "Работа в фоне уже разрешена", UiText.Tone.GOOD)
        }
        row(R.drawable.ic_doc, 0xFFC4B5FD.toInt(), "Журнал подключения",
            "для поддержки, без ключей и ссылок") { openJournal() }

        rows.addView(TextView(this).apply {
            text = "TELRODEX · Белые списки · версия $version"
            textSize = 11.5f; setTextColor(0xFF9C95C9.toInt()); gravity = Gravity.CENTER
            setPadding(0, (10 * density).toInt(), 0, 0)
        })
        sheet.body.addView(rows)
        sheet.show()
    }

    /**
     * The stored sign-in is loaded on the worker first. `isShowing` is checked again in the
     * callback, because two quick taps can queue two loads. Ok, Broken and any other result each
     * get their own description. Sign-out is offered only when signed in, and its message depends
     * on whether a session is active.
     */
    private fun openAccount() {
        // Статус входа читаем на фоновом потоке.
        background({ VkAccount.load(applicationContext) }) { stored ->
            if (accountSheet?.isShowing == true) return@background
            val signedIn = stored is VkAccount.Stored.Ok
            val sheet = Sheet(this, "Вход в аккаунт", if (signedIn)
                "✅ Вход выполнен. Он хранится только на этом телефоне."
            else if (stored is VkAccount.Stored.Broken)
                "⚠️ Прежний вход не читается. Войдите снова или загрузите файл входа."
            else
                "Войдите в свой аккаунт или загрузите файл входа. " +
                    "Вход хранится только на этом телефоне.")
            accountSheet = sheet
            sheet.setOnClosed { if (accountSheet === sheet) accountSheet = null }
            val buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            fun button(title: String, primary: Boolean, tap: () -> Unit) = buttons.addView(
                TextView(this, null, 0, if (primary) R.style.MxButton else R.style.MxGhost).apply {
                    text = title
                    setOnClickListener { sheet.dismiss(); tap() }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (10 * density).toInt() })
            button(if (signedIn) "Войти заново" else "Войти на странице", true) {
                // The outcome arrives in `onActivityResult` under REQ_LOGIN.
                startActivityForResult(Intent(this, VkLoginActivity::class.java), REQ_LOGIN)
            }
            button("Загрузить файл входа", false) { pickAccountFile() }
            if (signedIn) button("Выйти", false) {
                background({ VkAccount.clear(applicationContext) }) {
                    if (AllowlistStatus.state.active) showToast(
                        "Вход удалён. Текущее подключение доработает до отключения.",
                        UiText.Tone.NEUTRAL)
                    else showToast("Вход удалён с этого телефона", UiText.Tone.NEUTRAL)
                }
            }
            sheet.body.addView(buttons)
            sheet.show()
        }
    }

    /**
     * If no activity can handle the pick intent, a toast is shown instead of failing.
     */
    private fun pickAccountFile() {
        // ACTION_OPEN_DOCUMENT: доступ к файлу выдаёт системный пикер,
        // разрешение на хранилище не нужно.
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        try {
            startActivityForResult(pick, REQ_ACCOUNT_FILE)
        } catch (_: ActivityNotFoundException) {
            showToast(
                "На телефоне нет программы для выбора файла",
                UiText.Tone.BAD,
            )
        }
    }

    /** Читаем файл входа на фоновом потоке; без сессии в файле — сообщение об ошибке. */
    private fun takeAccountFile(uri: Uri) {
        background(
            task = {
                val bytes = contentResolver.openInputStream(uri)?.use { input ->
                    // Чтение с потолком около 300 КБ.
                    val kept = ByteArrayOutputStream()
                    val part = ByteArray(8 * 1024)
                    while (kept.size() <= VkAccount.MAX_FILE) {
                        val got = input.read(part)
                        if (got < 0) break
                        kept.write(part, 0, got)
                    }
                    kept.toByteArray()
                } ?: return@background false
                val session = VkAccount.fromFile(bytes) ?: return@background false
                VkAccount.save(applicationContext, session)
                true
            },
            onDone = { saved ->
                if (saved) accountSaved()
                else showToast("В этом файле нет входа. Нужен файл .json или .txt либо архив .zip с ним.", UiText.Tone.BAD)
            },
        )
    }

    /**
     * The message says whether the new sign-in applies now or after reconnecting.
     */
    private fun accountSaved() {
        showToast(
            if (AllowlistStatus.state.active)
                "✅ Вход сохранён. Он заработает после переподключения."
            else "✅ Вход сохранён. Можно подключаться.",
            UiText.Tone.GOOD,
        )
    }

    // ---- сканер QR --------------------------------------------------------------

    private fun openScan() {
        // The scanner returns its link in the `link` extra under REQ_SCAN.
        try { startActivityForResult(Intent(this, ScanActivity::class.java), REQ_SCAN) }
        catch (_: ActivityNotFoundException) {
            showToast("Не удалось открыть сканер", UiText.Tone.BAD)
        }
    }

    /**
     * Works like `onSave`, but with QR wording and without the link sheet: a valid link is written
     * and the profile reloaded, and every outcome is reported as a toast.
     */
    private fun saveScannedLink(link: String) {
        background(
            task = {
                when (check(link)) {
                    null -> {
                        file.write(link)
                        true to if (AllowlistStatus.state.active)
                            "Профиль сохранён. Он заработает после переподключения."
                        else "Профиль сохранён. Можно подключаться."
                    }
                    BelriLixConfig.Reason.NO_RELAY ->
                        false to "В этом QR нет данных для подключения. Возьмите новый QR в боте."
                    else -> false to "Этот QR не подходит. Нужен QR устройства из бота."
                }
            },
            onDone = { (ok, message) ->
                showToast((if (ok) "✅ " else "") + message, if (ok) UiText.Tone.GOOD else UiText.Tone.BAD)
                if (ok) readProfile()
            },
        )
    }

    // ---- журнал и фон ---------------------------------------------------------

    private fun openJournal() {
        // The header holds the version, the battery permission and the current state message,
        // followed by the scrubbed log or a placeholder. It is selectable monospace text in a
        // `CappedScroll` given 0.55f.
        if (journalSheet?.isShowing == true) return
        val sheet = Sheet(this, "Журнал подключения", null)
        journalSheet = sheet
        sheet.setOnClosed { if (journalSheet === sheet) journalSheet = null }
        val header = "Версия приложения: $version\n" +
            "Работа в фоне: ${if (AllowlistStatus.batteryOk) "разрешена" else "не разрешена"}\n" +
            "Состояние: ${AllowlistStatus.state.message}\n\n"
        val log = ScreenWords.scrub(AllowlistStatus.log()).ifEmpty { "Записей пока нет." }
        sheet.body.addView(CappedScroll(this, 0.55f).apply {
            addView(TextView(context).apply {
                text = header + log
                textSize = 12f
                typeface = Typeface.MONOSPACE
                setTextColor(0xFFC9C3EE.toInt())
                setTextIsSelectable(true)
            })
        })
        sheet.show()
    }

    private fun askBattery() {
        // When `request` returns false, the user is told to lift the battery restrictions by hand.
        if (!BatteryHelper.request(this)) {
            showToast(
                "Откройте настройки батареи и снимите ограничения для TELRODEX",
                UiText.Tone.NEUTRAL,
            )
        }
    }

    private fun openCheck() {
        // Does nothing if the check URL has already gone.
        if (AllowlistStatus.checkUrl == null) return
        startActivity(Intent(this, CheckActivity::class.java))
    }

    // ---- тумблер --------------------------------------------------------------

    private fun onToggle() {
        // `tap` decides from the real state. CONNECT renders first so the toggle moves at once,
        // then starts. STOP sends the stop, then renders. NONE only renders.
        val state = AllowlistStatus.state
        when (switchIntent.tap(state.active, state == WlState.STOPPING,
            SystemClock.elapsedRealtime())) {
            SwitchIntent.Act.CONNECT -> { render(); startConnect() }
            SwitchIntent.Act.STOP -> { stopTunnel(); render() }
            SwitchIntent.Act.NONE -> render()
        }
    }

    /**
     * Checks on the worker that a profile link exists. A storage failure cancels the intent. In
     * `onDone`, a `mayStart()` of false means the user switched off meanwhile; a missing link
     * cancels and opens the link sheet. Consent is asked right away when resumed, or deferred to
     * `onResume` through `pendingConnect`.
     */
    private fun startConnect() {
        background(
            task = {
                if (file.read() == null) "Сначала добавьте ссылку из бота." else null
            },
            onFail = { switchIntent.cancel(); render() },
            onDone = { problem ->
                if (!switchIntent.mayStart()) return@background   // уже погасили
                if (problem != null) { switchIntent.cancel(); render(); openLink(null); return@background }
                if (resumed) askConsentAndStart() else pendingConnect = true
            },
        )
    }

    /**
     * Sends DISCONNECT to the service. The screen learns of the change through the
     * `AllowlistStatus` listener, not from this call.
     */
    private fun stopTunnel() = startService(Intent(this, AllowlistVpnService::class.java)
        .setAction(AllowlistVpnService.STOP))

    /**
     * Clears `pendingConnect` first, so `onResume` cannot repeat it. A null from `prepare` means
     * consent is already granted, so the tunnel starts right away; otherwise the system dialog
     * answers under REQ_VPN.
     */
    private fun askConsentAndStart() {
        pendingConnect = false
        if (!switchIntent.mayStart()) { render(); return }    // погасили, пока уходили за системным окном
        val intent = VpnService.prepare(this)
        if (intent == null) startTunnel() else startActivityForResult(intent, REQ_VPN)
    }

    /**
     * The request code decides the path. Login shows a toast on success or failure. Scan and file
     * results are used only on RESULT_OK with data. VPN consent is handled last; any other code is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_LOGIN) {
            when (resultCode) {
                RESULT_OK -> accountSaved()
                RESULT_FIRST_USER -> showToast(
                    "Не удалось сохранить вход. Попробуйте ещё раз.", UiText.Tone.BAD)
                // RESULT_CANCELED: окно входа закрыли — без сообщения.
            }
            return
        }
        if (requestCode == REQ_SCAN) {
            data?.getStringExtra(ScanActivity.EXTRA_LINK)?.takeIf { resultCode == RESULT_OK }?.let(::saveScannedLink)
            return
        }
        if (requestCode == REQ_ACCOUNT_FILE) {
            // Явная отмена пикера файла ответа не стоит.
            data?.data?.takeIf { resultCode == RESULT_OK }?.let(::takeAccountFile)
            return
        }
        if (requestCode != REQ_VPN) return
        if (resultCode == RESULT_OK) {
            // Запуск — в onResume, после возврата из системного окна.
            startAfterConsent = true
        } else {
            // A refused consent drops the wish to connect, so the toggle returns to off.
            switchIntent.cancel()
            render()
            showToast("Без разрешения VPN подключиться нельзя.", UiText.Tone.BAD)
        }
    }

    /**
     * Checks `mayStart()` again, because the user may have switched off while consent was being
     * asked. `started()` is called only after the service intent was accepted.
     */
    private fun startTunnel() {
        if (!switchIntent.mayStart()) { render(); return }    // нечего стартовать
        try {
            startForegroundService(Intent(this, AllowlistVpnService::class.java)
                .setAction(AllowlistVpnService.START))
            switchIntent.started()
        } catch (_: IllegalStateException) {
            // Android не дал запустить сервис — сбрасываем ожидание переключателя.
            switchIntent.cancel()
            render()
            showToast(
                "Android не дал запустить подключение. Включите переключатель ещё раз.",
                UiText.Tone.BAD,
            )
        }
    }

    // ---- профиль / проверка / фон ----------------------------------------------

    private fun readProfile() {
        background({
            val link = file.read() ?: return@background Profile(false, false, "", null)
            Profile(true, check(link) == null, UiText.deviceName(link), cidOf(link))
        }) { p ->
            profile = p
            exit.profile(p.cid.takeIf { p.usable })
            render()
        }
    }

    /**
     * Stays null until the first `readProfile` finishes; several branches treat null as unknown
     * rather than missing.
     */
    private var profile: Profile? = null

    /**
     * Проверяет ссылку: формат профиля с разбором конфигурации тоннеля,
     * затем разбор BelriLix-конфигурации. null — ссылка годится.
     */
    private fun check(link: String): BelriLixConfig.Reason? {
        val ok = AllowlistProfile.accepts(link) {
            val params = Mobile.parseTunnelConfig(it, 1280L)
            params.addresses.isNotBlank() && params.allowedIPs.isNotBlank()
        }
        if (!ok) return BelriLixConfig.Reason.FORMAT
        return try { BelriLixConfig.parse(link); null } catch (e: BelriLixConfig.Invalid) { e.reason }
    }

    /**
     * Работа с хранилищем идёт на фоновом потоке, результат — на UI-потоке.
     */
    private fun <T> background(
        task: () -> T,
        onFail: () -> Unit = {},
        onDone: (T) -> Unit,
    ) = worker.execute {
        val result = runCatching(task)
        main.post {
            if (isFinishing || isDestroyed) return@post
            result.onSuccess(onDone)
            result.onFailure {
                // Иначе кнопка «Сохранить» осталась бы навсегда погашенной.
                linkSave?.isEnabled = true
                onFail(); showToast("Не удалось открыть хранилище профиля.", UiText.Tone.BAD)
            }
        }
    }

    /**
     * `saved` means a link is stored, `usable` means it passed `check`, `name` comes from
     * `UiText.deviceName` and `cid` from `cidOf`.
     */
    private class Profile(val saved: Boolean, val usable: Boolean, val name: String, val cid: String?)

    /**
     * GAUGE is the only slot that shows the gauge card; the other four fill the shared action
     * card.
     */
    private enum class Slot { GAUGE, CHECK, FAILED, NO_PROFILE, BAD_PROFILE }

    /** Коды запросов и общий фоновый поток. */
    private companion object {
        const val REQ_VPN = 1
        const val REQ_LOGIN = 2
        const val REQ_NOTES = 2   // запрос POST_NOTIFICATIONS
        const val REQ_ACCOUNT_FILE = 3
        const val REQ_SCAN = 4

        // Один фоновый поток на все экземпляры экрана.
        val worker = Executors.newSingleThreadExecutor()
    }
}
