/*
 * Runs a foreground VPN session around a native mobile core. A start command checks VPN consent,
 * takes a wake lock and hands openTunnel to a single-threaded executor, which reads the profile,
 * applies the account, builds the TUN interface and starts the core. The same executor then polls
 * the core, restarts an ended session a few times and posts samples to the main thread, which
 * updates status, notification, switch log and tally. Network and screen callbacks decide when to
 * reapply DNS, reconnect channels or wake the core. Every exit goes through finishTunnel, which
 * tears down first on the main thread, then on the executor, then posts the final state.
 */
package ru.telrodex.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import com.belrilix.core.mobile.EventSink
import com.belrilix.core.mobile.Mobile
import com.belrilix.core.mobile.Protector
import go.Seq
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Служба живёт, пока идёт сессия мобильного ядра.
 */
class AllowlistVpnService : VpnService() {

    /**
     * Shared by every instance of the service, so the executor and the callbacks handed to the
     * core outlive any single session.
     */
    companion object {
        /**
         * Only this action starts a session; any other action, including STOP or a null intent,
         * ends it.
         */
        const val START = "ru.telrodex.allowlist.CONNECT"
        const val STOP = "ru.telrodex.allowlist.DISCONNECT"

        /**
         * Read by the protector and the sink on core threads, hence volatile; finishTunnel clears
         * it only while it still points at the instance being closed.
         */
        @Volatile
        private var current: AllowlistVpnService? = null

        /**
         * One thread runs openTunnel, poll ticks, restarts, DNS updates, reconnects and teardown.
         * Calls into Mobile therefore never overlap, and a teardown queued during a start runs
         * only after that start returns.
         */
        private val core = Executors.newSingleThreadScheduledExecutor()

        /** Сокеты ядра выводятся мимо туннеля. */
        private val protector = Protector { fd ->
            current?.protect(fd.toInt()) == true
        }

        /** События ядра — только логи и вопросы про проверку. */
        private val sink = object : EventSink {
            // State pushes are ignored because poll reads Mobile.getState on its own schedule.
            override fun onState(state: String, streams: Long, total: Long, errMsg: String) {}

            override fun onLog(level: String, msg: String, unixMillis: Long) {
                // Debug-level lines are dropped so they never reach the visible log.
                if (level == Mobile.LevelDebug) return
                AllowlistStatus.addLog("[$level] ${LogText.clean(msg)}")
            }

            override fun onCaptcha(url: String, manual: Boolean) {
                // Arrives on a core thread; with no live instance the request is dropped.
                current?.onCheck(url, manual)
            }
        }

        private const val CHANNEL = "vpn"
        private const val NOTE = 1
        /**
         * Poll interval while the screen is on; pollTick reads screenOn afresh on every
         * reschedule.
         */
        private const val POLL_MS = 1000L
        private const val POLL_SCREEN_OFF_MS = 5000L

        /**
         * Example: three ended sessions in a row without reaching CONNECTED raise restarts to 1, 2
         * and 3; the fourth end fails the session.
         */
        private const val MAX_RESTARTS = 3

        /**
         * Grace period armed on the switch log each time tryHandover sends a reconnect.
         */
        private const val HANDOVER_GRACE_MS = 4_000L

        /**
         * Longer grace armed on the switch log after the core is woken from a long sleep.
         */
        private const val WAKE_GRACE_MS = 35_000L
    }

    /**
     * Owned by the service and closed by finishTunnel on the executor; the core always receives a
     * dup of it, never this descriptor.
     */
    private var tun: ParcelFileDescriptor? = null

    /** Профиль текущей сессии, нужен для перезапуска ядра. */
    private var profile: BelriLixConfig.Profile? = null
    /**
     * Counts restarts since the last CONNECTED sample; touched only on the executor thread.
     */
    private var restarts: Int = 0
    /**
     * True from scheduling a restart until restartSession runs, so polls during the five-second
     * wait cannot schedule another restart.
     */
    private var restartPending: Boolean = false
    /**
     * Resolvers last given to the core: applyDns compares against it to skip repeats, and
     * restartSession puts it back into the core config.
     */
    @Volatile
    private var lastDns: List<String> = emptyList()

    /**
     * True only between a successful startTunnel and teardown; polling, restarts, DNS updates,
     * reconnects and Mobile.stop all depend on it.
     */
    @Volatile
    private var sessionStarted: Boolean = false
    /**
     * Set by the first START and never cleared, so later START commands to the same instance are
     * ignored.
     */
    private var running: Boolean = false

    /** Единственный гарант, что finishTunnel пройдёт ровно один раз. */
    @Volatile
    private var closing: Boolean = false
    /**
     * Set by onDestroy so the final teardown step does not stop an already destroyed service.
     */
    private var destroyed: Boolean = false

    /**
     * Watchers, status and notification changes run on this handler; threads of the executor post
     * here.
     */
    private val main = Handler(Looper.getMainLooper())

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The waiting next tick; pollNow and teardown cancel it.
     */
    private var pollTask: ScheduledFuture<*>? = null
    /**
     * Written on the main thread by the screen receiver, read on the executor to pick the poll
     * interval.
     */
    @Volatile
    private var screenOn: Boolean = true

    /**
     * Kept only to unregister it; stays null if registration threw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Current physical network under the tunnel; callbacks ignore events for any other network.
     */
    @Volatile
    private var underlying: Network? = null
    private val gate = HandoverGate()
    private val switchLog = SwitchLog()
    private val sleep = SleepWatch()
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Kind of the current underlying network; NONE after onLost.
     */
    private var netKind: NetKind = NetKind.NONE
    /**
     * Kind before the latest switch, used as the "from" side in switch entries and log lines.
     */
    private var lastKind: NetKind = NetKind.NONE
    private val checkOffer = CheckOffer()
    private val tally = SessionTally()

    /**
     * Passed through CoreMap.connectedSince on every sample; beginWatching resets it to zero.
     */
    private var connectedSince: Long = 0

    /** Состояние, которое сейчас показано в уведомлении. */
    private var notified: WlState = WlState.STARTING

    /**
     * Looked up from the context on each access instead of being cached.
     */
    private val notes: NotificationManager
        get() = getSystemService(NotificationManager::class.java)

    private val connectivity: ConnectivityManager
        get() = getSystemService(ConnectivityManager::class.java)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent after a system restart also lands here and stops the service instead of
        // reconnecting.
        if (intent?.action != START) {
            if (running) finishTunnel(WlState.OFF) else stopSelf()
            return START_NOT_STICKY
        }
        // Repeated START commands to a live or closing instance do nothing.
        if (running || closing) return START_NOT_STICKY
        running = true
        current = this

        val channel = NotificationChannel(
            CHANNEL,
            "Подключение",
            NotificationManager.IMPORTANCE_LOW,
        )
        notes.createNotificationChannel(channel)
        CheckNotifier.channel(this)
        // The service is made foreground before any slow work, with the starting text in the
        // notification.
        startForeground(NOTE, notification(WlState.STARTING.message))
        AllowlistStatus.set(WlState.STARTING)
        AllowlistStatus.setLive(null)
        AllowlistStatus.setSwitches(emptyList())

        // A non-null result means the user has not granted VPN consent, which the service cannot
        // ask for itself, so the session fails at once.
        if (prepare(this) != null) {
            finishTunnel(
                WlState.FAILED,
                "Нет разрешения на VPN.",
            )
            return START_NOT_STICKY
        }

        acquireWakeLock()
        logPower()

        // Reading storage, loading the core and building the interface stay off the main thread.
        core.execute { openTunnel() }
        return START_NOT_STICKY
    }

    /** PARTIAL_WAKE_LOCK на время сессии; без него служба тоже работает. */
    private fun acquireWakeLock() {
        // A lock that is already held is kept rather than taking a second one.
        if (wakeLock?.isHeld == true) return
        try {
            val lock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TELRODEX:session")
            // Not reference counted, so the single release in releaseWakeLock frees it no matter
            // how often acquire ran.
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
        } catch (e: RuntimeException) {
            // Failure is only logged; the session goes on without the lock.
            AllowlistStatus.addLog("[app] без удержания процессора: ${e.javaClass.simpleName}")
        }
    }

    private fun releaseWakeLock() {
        try {
            // Release errors are swallowed; the field is cleared either way.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: RuntimeException) {
        }
        wakeLock = null
    }

    /** Состояние энергосбережения — в журнал для диагностики. */
    private fun logPower() {
        val pm = getSystemService(PowerManager::class.java)
        // Seeds screenOn so the first reschedule already uses the right interval.
        screenOn = pm.isInteractive
        val battery = if (BatteryHelper.isOk(this)) {
            "приложение в исключениях"
        } else {
            "ограничивает приложение"
        }
        AllowlistStatus.addLog(
            "[app] экономия батареи: $battery, режим сна телефона (Doze): " +
                if (pm.isDeviceIdleMode) "включён" else "нет",
        )
    }

    /** Профиль читается из зашифрованного хранилища. */
    private fun openTunnel() {
        // Runs on the executor; every failure path goes through failFromCore, so teardown still
        // happens on the main thread.
        try {
            val raw = EncryptedTextFile(applicationContext, "allowlist", 12039)
                .read()
            // No stored text means no profile has been saved yet.
            if (raw == null) {
                failFromCore("Профиль не добавлен.")
                return
            }

            val prof = try {
                BelriLixConfig.parse(raw)
            } catch (e: BelriLixConfig.Invalid) {
                failFromCore("Профиль не подходит. Добавьте новую ссылку из бота.")
                return
            }
            // Kept for restartSession and for the check in applyDns.
            profile = prof

            // The Go binding receives the application context before the first Mobile call.
            Seq.setContext(applicationContext)
            // Сброс ядра перед новой сессией.
            Mobile.stop()
            // State goes under noBackupFilesDir, which Android leaves out of backups.
            val stateDir = File(noBackupFilesDir, "belrilix")
            stateDir.mkdirs()
            Mobile.setStateDir(stateDir.absolutePath)
            Mobile.setLogBuffer(false)
            Mobile.setEventSink(sink)
            Mobile.setProtect(protector)

            // The account is applied before the tunnel so the core starts with it; a non-null
            // result is already the text shown to the user.
            val accountError = applyAccount()
            if (accountError != null) {
                failFromCore(accountError)
                return
            }

            val wg = Mobile.parseTunnelConfig(prof.wireGuard, 1280L)
            // Network and resolvers are read before establish, while the active network is still
            // the physical one, so the core config gets real resolvers.
            val net = physicalNetwork()
            underlying = net
            lastDns = dnsOf(net?.let { connectivity.getLinkProperties(it) })

            val builder = Builder()
                .setSession("TELRODEX")
                .setMtu(wg.mtu.toInt())
                .setBlocking(false)
                .setMetered(false)
            // Each entry becomes an address/prefix pair for the interface; allowed IPs become
            // routes the same way.
            BelriLixConfig.cidrs(wg.addresses)
                .forEach { (ip, p) -> builder.addAddress(ip, p) }
            BelriLixConfig.cidrs(wg.allowedIPs)
                .forEach { (ip, p) -> builder.addRoute(ip, p) }
            BelriLixConfig.splitServers(wg.dns)
                .forEach { builder.addDnsServer(it) }
            // With no physical network found, the interface is built without an underlying
            // network.
            if (net != null) builder.setUnderlyingNetworks(arrayOf(net))

            // finishTunnel may have run meanwhile. Returning is enough: its executor task waits
            // behind this one on the single thread and then closes any tun stored here.
            if (closing) return
            val fd = builder.establish() ?: run {
                failFromCore("Нет разрешения на VPN.")
                return
            }
            tun = fd
            if (closing) return

            // Ядру передаётся копия дескриптора; свой tun закрывается при остановке.
            Mobile.startTunnel(BelriLixConfig.coreJson(prof, lastDns), fd.dup().detachFd().toLong())
            // Set only after startTunnel returns, so a failed start never makes teardown call
            // Mobile.stop through this flag.
            sessionStarted = true

            // elapsedRealtime counts deep sleep and uptimeMillis does not, so the difference is
            // the total deep sleep since boot, e.g. 3,600,000 − 3,000,000 = 600,000 ms.
            val bootline = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()
            // Watchers start on the main thread and are skipped when the session is already
            // closing.
            main.post { if (!closing) beginWatching(net, bootline) }
            // The first tick runs right away on this executor thread; later ticks are scheduled.
            pollTick()
        } catch (e: Exception) {
            failFromCore(LogText.clean(e.message ?: e.javaClass.simpleName))
        } catch (e: LinkageError) {
            failFromCore(
                "Ядро не загрузилось на этом телефоне " +
                    "(${e.javaClass.simpleName}).",
            )
        }
    }

    /** Вход в аккаунт; текст причины уже готов к показу пользователю. */
    private fun applyAccount(): String? {
        // Three cases: a stored session is applied, an unreadable one fails the start, and no
        // login clears any account left in the core.
        return when (val stored = VkAccount.load(applicationContext)) {
            is VkAccount.Stored.Ok -> {
                try {
                    // An exception here aborts the start with a prompt to sign in again.
                    Mobile.setVKAccount(stored.session.remixsid, stored.session.p)
                } catch (e: Exception) {
                    return "Не удалось применить вход. Войдите снова: ${VkAccount.WHERE}."
                }
                AllowlistStatus.addLog("[app] вход в аккаунт: есть")
                null
            }
            is VkAccount.Stored.Broken -> {
                "Прежний вход не читается. Войдите снова: ${VkAccount.WHERE}."
            }
            else -> {
                try {
                    // Clearing is best effort; failure does not block the session.
                    Mobile.clearVKAccount()
                } catch (e: Exception) {
                }
                AllowlistStatus.addLog("[app] вход в аккаунт: нет")
                null
            }
        }
    }

    private fun failFromCore(detail: String) {
        // Posted because finishTunnel touches main-thread state and must not run on the executor.
        main.post { finishTunnel(WlState.FAILED, detail) }
    }

    private fun pollTick() {
        // Cleared first so pollNow and teardown never cancel the task that is already running.
        pollTask = null
        if (closing || !sessionStarted) return
        try {
            // Poll errors are logged and the loop continues.
            poll()
        } catch (e: Exception) {
            AllowlistStatus.addLog("[app] опрос ядра: ${e.javaClass.simpleName}")
        }
        // Checked again because teardown may have started during poll.
        if (closing || !sessionStarted) return
        pollTask = core.schedule(
            { pollTick() },
            if (screenOn) POLL_MS else POLL_SCREEN_OFF_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    /** Опросить ядро сразу, не дожидаясь следующего тика. */
    private fun pollNow() {
        // Called only through core.execute, so it cannot overlap a running tick; the waiting tick
        // is dropped and pollTick schedules a fresh one.
        if (closing || !sessionStarted) return
        pollTask?.cancel(false)
        pollTick()
    }

    private fun poll() {
        // While a restart is pending no state is read, so the same ended session is not counted
        // twice.
        if (closing || !sessionStarted || restartPending) return
        val st = Mobile.getState()

        if (CoreMap.ended(st.state)) {
            // An error explained as an account problem fails the session at once, with no restart.
            VkAccount.problem(st.errMsg)?.let { explained ->
                AllowlistStatus.addLog("[app] ${LogText.clean(st.errMsg)}")
                failFromCore(explained)
                return
            }
            // A blank error message falls back to a fixed cause text.
            val src = st.errMsg.ifBlank { "сессия завершилась" }
            val cause = LogText.clean(src)

            // Restarts need the service's tun to dup a descriptor from; without it, or after
            // MAX_RESTARTS, the session fails.
            if (restarts < MAX_RESTARTS && tun != null) {
                restarts++
                restartPending = true
                AllowlistStatus.addLog(
                    "[app] перезапуск $restarts из $MAX_RESTARTS: $cause")
                main.post {
                    show(WlState.CONNECTING,
                        "Повторная попытка $restarts из $MAX_RESTARTS…")
                }
                // Restart runs five seconds later on the same executor, after any queued work.
                core.schedule({ restartSession() }, 5, TimeUnit.SECONDS)
                return
            }
            failFromCore(cause)
            return
        }

        val age = Mobile.tunnelStats().handshakeAgeSec
        // A null mapping skips the sample entirely, so neither status nor notification changes.
        val mapped = CoreMap.state(st.state, age) ?: return
        // Подключение обнуляет счётчик перезапусков.
        if (mapped == WlState.CONNECTED) restarts = 0
        val s = Sample(
            mapped, st.streams, st.total,
            st.rxRate, st.txRate, st.rxTotal, st.txTotal, age,
        )
        // The snapshot is built on the executor and handed to the main thread as one immutable
        // object.
        main.post { onSample(s) }
    }

    /**
     * Runs on the main thread once per successful poll, about every second with the screen on.
     */
    private fun onSample(s: Sample) {
        if (closing || !running) return
        // The CHECK state shows no detail; other states show streams out of total, e.g. "Каналов:
        // 2 из 3.".
        show(
            s.state,
            if (s.state == WlState.CHECK) "" else
                "Каналов: ${s.streams} из ${s.total}.",
        )

        val now = SystemClock.elapsedRealtime()
        // Switch entries are republished only when observe reports a change.
        if (switchLog.observe(now, s.state == WlState.CONNECTED)) {
            publishSwitches()
        }

        // The previous value is passed in so CoreMap can keep or reset the start time.
        connectedSince = CoreMap.connectedSince(
            connectedSince, s.state, switchLog.recovering, now,
        )
        val live = CoreMap.live(
            s.state,
            s.streams,
            s.total,
            s.rxRate,
            s.txRate,
            s.rxTotal,
            s.txTotal,
            s.handshakeAgeSec,
            connectedSince,
            netKind,
        )
        // Samples feed the tally that saveLastSession reads at teardown.
        tally.sample(live)
        AllowlistStatus.setLive(live)

        // Running both on every sample retries a pending handover or check offer each tick,
        // without waiting for a new event.
        tryHandover()
        offerCheck()
    }

    /**
     * Runs on the executor five seconds after poll scheduled it.
     */
    private fun restartSession() {
        // Cleared before the checks so polling resumes even when the restart is skipped.
        restartPending = false
        val prof = profile
        val fd = tun
        if (closing || !sessionStarted || prof == null || fd == null) return
        // The tally lives on the main thread, so the restart is recorded there.
        main.post { tally.coreRestarted() }
        try {
            // Like the first start, the core gets its own dup of the tun descriptor with the
            // current profile and resolvers.
            Mobile.restart(BelriLixConfig.coreJson(prof, lastDns), fd.dup().detachFd().toLong())
        } catch (e: Exception) {
            failFromCore(LogText.clean(e.message ?: "restart"))
        }
    }

    /** Настоящая сеть под туннелем: активная, если это не VPN, иначе любая проверенная не-VPN. */
    private fun physicalNetwork(): Network? {
        // The active network may be this VPN itself. In that case the first validated non-VPN
        // network with internet is used.
        connectivity.activeNetwork
            ?.takeIf {
                connectivity.getNetworkCapabilities(it)
                    ?.let { caps -> !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } == true
            }
            ?.let { return it }
        // Returns null when no non-VPN network has both internet and validation.
        return connectivity.allNetworks.firstOrNull { net ->
            connectivity.getNetworkCapabilities(net)?.let {
                !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true
        }
    }

    /**
     * A missing network maps to NONE without asking for capabilities.
     */
    private fun kindOf(net: Network?): NetKind =
        if (net == null) NetKind.NONE else kindOf(connectivity.getNetworkCapabilities(net))

    /**
     * Null capabilities count as neither Wi-Fi nor cellular.
     */
    private fun kindOf(caps: NetworkCapabilities?): NetKind =
        NetKind.of(
            true,
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
        )

    /** Вопросы ядра про проверку. */
    private fun onCheck(url: String, manual: Boolean) {
        // Arrives from the core on its thread; handled on the main thread and ignored once
        // closing.
        main.post {
            if (closing || !running) return@post
            // An empty URL means the core closed the check: notice and offer state are cleared,
            // and a handover held back by the open check may now run.
            if (url.isEmpty()) {
                if (AllowlistStatus.checkUrl != null) {
                    AllowlistStatus.addLog("[app] проверка закрыта")
                }
                AllowlistStatus.setCheck(null)
                CheckNotifier.cancel(this)
                checkOffer.closed()
                AllowlistStatus.setCheckNoticeBlocked(false)
                tryHandover()
                return@post
            }
            // Checks that are not manual produce no page or notice.
            if (!manual) return@post
            // Открываем только локальную страницу проверки.
            if (!CheckPage.isLocal(url)) return@post
            // The stored URL is what offerCheck and gate.due read later.
            AllowlistStatus.setCheck(url)
            offerCheck()
        }
    }

    /** Открывает страницу проверки или показывает уведомление о ней. */
    private fun offerCheck() {
        // Does nothing while no check is open; called on every sample, so the offer is
        // re-evaluated each tick.
        val url = AllowlistStatus.checkUrl ?: return
        // checkOffer decides from the URL and whether the app is in front whether to open the
        // page, notify or cancel the notice.
        val step = checkOffer.next(url, CheckNotifier.appInFront())
        if (step.cancelNotice) CheckNotifier.cancel(this)
        // The page is opened only if it is not already on top, and the log line is written only if
        // opening succeeded.
        if (step.open && !CheckNotifier.checkOnTop(this) && CheckNotifier.open(this)) {
            AllowlistStatus.addLog("[app] нужна проверка: открыли страницу проверки")
        }
        if (step.notify) {
            val shown = CheckNotifier.show(this)
            // The blocked flag and log line change only when checkOffer accepts the result, so a
            // repeated notify does not log again.
            if (checkOffer.notified(url, shown)) {
                AllowlistStatus.setCheckNoticeBlocked(!shown)
                AllowlistStatus.addLog(
                    if (shown) "[app] нужна проверка: показали уведомление"
                    else "[app] нужна проверка, но уведомления выключены — откройте приложение",
                )
            }
        }
    }

    /**
     * Runs on the main thread after the core has started; sleptMs is the deep-sleep total measured
     * at start.
     */
    private fun beginWatching(physical: Network?, sleptMs: Long) {
        // The gate starts from the network the tunnel was built on, or null if none was found.
        gate.begin(physical?.networkHandle)
        netKind = kindOf(physical)
        lastKind = netKind
        // Baseline for SleepWatch; later screen-on checks compare the deep-sleep total against it.
        sleep.reset(sleptMs)
        switchLog.clear()
        publishSwitches()
        connectedSince = 0L
        tally.reset()
        watchSystem()
    }

    /**
     * Слежение за сетью и экраном на время сессии. Когда переподключать
     * каналы, решает [HandoverGate].
     */
    private fun watchSystem() {
        // Callbacks fire only for networks that have internet and are validated.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                if (closing) return
                underlying = net
                // The VPN is told its new underlying network as soon as one is available.
                setUnderlyingNetworks(arrayOf(net))
                val toKind = kindOf(net)
                netKind = toKind
                // Read before gate.available, which may change the lost state.
                val recovered = gate.isLost
                val now = SystemClock.elapsedRealtime()
                if (gate.available(net.networkHandle, now)) {
                    val fromKind = lastKind
                    // Example: Wi-Fi lost and Wi-Fi back gives "сеть вернулась"; Wi-Fi to mobile
                    // gives "смена сети".
                    val reason = if (recovered && (fromKind == toKind || fromKind == NetKind.NONE)) {
                        "сеть вернулась"
                    } else "смена сети"
                    switchLog.begin(System.currentTimeMillis(), now, fromKind, toKind, reason)
                    publishSwitches()
                    AllowlistStatus.addLog("[app] $reason: ${label(fromKind)} → ${label(toKind)}")
                    // Asks the gate again just after its fallback window, even if no sample or
                    // event arrives in the meantime.
                    main.postDelayed({ tryHandover() }, gate.fallbackMs + 100)
                }
                // Updated even when the gate does not treat the event as a switch.
                lastKind = toKind
            }

            override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) {
                if (closing || net != underlying) return
                val toKind = kindOf(caps)
                // Capability updates that keep the same kind are ignored.
                if (toKind == netKind) return
                netKind = toKind
                lastKind = toKind
                // An open switch entry is re-pointed at the new kind and republished.
                if (switchLog.retarget(toKind)) publishSwitches()
            }

            override fun onLinkPropertiesChanged(net: Network, lp: LinkProperties) {
                if (closing || net != underlying) return
                val host = net.networkHandle
                // When the gate asks for it, a full reconnect follows; otherwise only resolvers
                // change.
                if (gate.linkProperties(host)) {
                    tryHandover()
                } else {
                    // Иначе только обновляем резолверы ядра.
                    val dns = dnsOf(lp)
                    // The DNS change is applied on the executor, after any queued core work.
                    core.execute {
                        if (closing || !sessionStarted) return@execute
                        applyDns(dns)
                    }
                }
            }

            override fun onLost(net: Network) {
                // Loss of any network other than the current underlying one is ignored.
                if (closing || net != underlying) return
                underlying = null
                netKind = NetKind.NONE
                // Records the loss; onAvailable reads it to tell a return from a change.
                gate.lost(net.networkHandle)
                AllowlistStatus.addLog("[app] сеть пропала: ${label(lastKind)}")
            }
        }
        try {
            // Callbacks are delivered on the main handler, the same thread as the rest of the
            // watcher state.
            connectivity.requestNetwork(req, cb, main)
            networkCallback = cb
        } catch (e: RuntimeException) {
            // Слежение за сетью — подстраховка, не условие подключения.
            AllowlistStatus.addLog("[app] без слежения за сетью: ${e.javaClass.simpleName}")
        }

        // Экран: при выключенном опрос реже, после долгого сна ядро будится.
        val rcv = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (closing) return
                if (intent.action == Intent.ACTION_SCREEN_OFF) {
                    screenOn = false          // тик сам подхватит разреженный шаг
                    return
                }
                screenOn = true
                // Same deep-sleep measure as at start; check returns a gap only when SleepWatch
                // decides the phone slept long enough.
                val unfrozen = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()
                sleep.check(unfrozen)?.let { gap ->
                    val ms = SystemClock.elapsedRealtime()
                    AllowlistStatus.addLog("[app] телефон спал ${gap / 1000} с, будим ядро")
                    switchLog.begin(System.currentTimeMillis(), ms, netKind, netKind, "после сна")
                    // Arms the longer wake grace on the switch entry just begun.
                    switchLog.arm(ms, WAKE_GRACE_MS)
                    publishSwitches()
                    // The core is woken on the executor and only if the session still runs.
                    core.execute { if (!closing && sessionStarted) Mobile.wake() }
                }
                // Screen-on also polls right away instead of waiting up to five seconds for the
                // slow tick.
                core.execute { pollNow() }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // Android 13 and later require an export flag; the receiver stays private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(rcv, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(rcv, filter)
        }
        screenReceiver = rcv
    }

    private fun label(kind: NetKind): String = when (kind) {
        NetKind.MOBILE -> "мобильная сеть"
        NetKind.WIFI -> "Wi\u2011Fi"
        NetKind.OTHER -> "другая сеть"
        NetKind.NONE -> "нет сети"
    }

    /**
     * Переподключение каналов ядра после смены сети; момент
     * определяет [HandoverGate].
     */
    private fun tryHandover() {
        // Called from samples, callbacks and check closing; all run on the main thread.
        if (closing || !sessionStarted) return
        val now = SystemClock.elapsedRealtime()
        // A null result means the gate does not allow a handover yet; an open check is passed so
        // the gate can hold it back.
        gate.due(now, AllowlistStatus.checkUrl != null) ?: return
        // Resolvers are read on the main thread from the current underlying network, which may be
        // null.
        val dns = dnsOf(underlying?.let { connectivity.getLinkProperties(it) })
        // The grace is armed before the reconnect is queued.
        switchLog.arm(now, HANDOVER_GRACE_MS)
        core.execute {
            if (closing || !sessionStarted) return@execute
            applyDns(dns)
            AllowlistStatus.addLog("[app] сеть сменилась, переподключаем каналы")
            // Reconnect follows the DNS update because both run in order on the one executor
            // thread.
            Mobile.reconnect()
        }
    }

    private fun publishSwitches() {
        AllowlistStatus.setSwitches(switchLog.list())
    }

    private fun applyDns(dns: List<String>) {
        // Empty or unchanged lists do nothing, so repeated callbacks do not reset the core's
        // resolvers.
        if (dns.isEmpty() || dns == lastDns) return
        // Резолверы из ссылки важнее свежих per-network.
        if (!profile?.dnsServers.isNullOrEmpty()) return
        lastDns = dns
        Mobile.setDNSServers(dns.joinToString(","))
    }

    /**
     * Strips the IPv6 zone suffix, e.g. "fe80::1%wlan0" becomes "fe80::1"; a null link gives an
     * empty list.
     */
    private fun dnsOf(link: LinkProperties?): List<String> =
        link?.dnsServers.orEmpty()
            .mapNotNull { it.hostAddress?.substringBefore('%') }

    /** Сохраняет итог последней сессии для экрана. */
    private fun saveLastSession() {
        // No summary means nothing is saved and the previous values stay.
        val s = tally.summary(SystemClock.elapsedRealtime(), System.currentTimeMillis()) ?: return
        try {
            // Errors from preferences are swallowed; losing the summary does not affect teardown.
            getSharedPreferences("ui", MODE_PRIVATE).edit()
                .putLong("last_end", s.endMs)
                .putLong("last_ms", s.lengthMs)
                .putLong("last_bytes", s.bytes)
                .putLong("last_peak", s.peakRxRate)
                .apply()
        } catch (e: RuntimeException) {
        }
    }

    /**
     * Общий путь выхода, выполняется ровно один раз. Уведомление
     * снимается после остановки ядра.
     */
    private fun finishTunnel(result: WlState, detail: String = "") {
        // Runs on the main thread; the flag makes every later call return and stops the executor
        // tasks and callbacks that check it.
        if (closing) return
        closing = true

        // Итог сохраняется до сброса состояния.
        saveLastSession()

        AllowlistStatus.set(WlState.STOPPING)
        AllowlistStatus.setLive(null)
        CheckNotifier.cancel(this)
        checkOffer.closed()
        AllowlistStatus.setCheckNoticeBlocked(false)
        // Republishes only when closing the switch log changed it.
        if (switchLog.close()) publishSwitches()

        networkCallback?.let {
            try {
                // Unregistering is best effort; the field is cleared regardless.
                connectivity.unregisterNetworkCallback(it)
            } catch (e: RuntimeException) {
            }
        }
        networkCallback = null
        screenReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: RuntimeException) {
            }
        }
        screenReceiver = null

        // Queued behind any pending executor work, including an openTunnel still running, so
        // nothing it stops can be started again afterwards.
        core.execute {
            pollTask?.cancel(false)
            pollTask = null
            try {
                // The core is stopped only if startTunnel succeeded; errors and linkage failures
                // are swallowed.
                if (sessionStarted) Mobile.stop()
            } catch (e: Exception) {
            } catch (e: LinkageError) {
            }
            try {
                // The account is cleared from the core on every exit.
                Mobile.clearVKAccount()
            } catch (e: Exception) {
            } catch (e: LinkageError) {
            }
            sessionStarted = false
            try {
                // Closes the service's own descriptor; the core's dup is separate.
                tun?.close()
            } catch (e: Exception) {
            }
            tun = null

            // Final step back on the main thread: only now is the result shown and the service
            // stopped.
            main.post {
                releaseWakeLock()
                // Cleared only if no other instance has taken over.
                if (current === this) current = null
                AllowlistStatus.set(result, detail)
                // After onDestroy the service is already going away and is not stopped a second
                // time.
                if (!destroyed) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    override fun onRevoke() {
        // Posted so finishTunnel runs on the main thread.
        main.post { finishTunnel(WlState.REVOKED) }
    }

    override fun onDestroy() {
        // Set first so the final main-thread step skips stopForeground and stopSelf.
        destroyed = true
        // Does nothing if finishTunnel already ran, for example after a STOP command.
        finishTunnel(WlState.OFF)
        super.onDestroy()
    }

    private fun notification(text: String): Notification {
        // Request codes 0 and 1 keep the open and stop intents apart.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, AllowlistMainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Sends STOP, which onStartCommand turns into finishTunnel with the OFF state.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, AllowlistVpnService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("TELRODEX · Белые списки")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(
                Notification.Action.Builder(
                    null,
                    "Отключить",
                    stop,
                ).build(),
            )
            .build()
    }

    /** Уведомление обновляется только при смене состояния. */
    private fun show(state: WlState, detail: String = "") {
        if (closing || !running) return
        // Status is set only when state or detail differs from what is already stored.
        if (state != AllowlistStatus.state || detail != AllowlistStatus.detail) {
            AllowlistStatus.set(state, detail)
        }
        if (state != notified) {
            notified = state
            notes.notify(NOTE, notification(state.message))
        }
    }

    /**
     * Values copied from one poll, passed from the executor to the main thread.
     */
    private class Sample(
        val state: WlState,
        val streams: Long,
        val total: Long,
        val rxRate: Long,
        val txRate: Long,
        val rxTotal: Long,
        val txTotal: Long,
        val handshakeAgeSec: Long,
    )
}
