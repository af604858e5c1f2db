package ru.telrodex.client

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import ru.telrodex.client.ui.SpaceBackground

/**
 * Вход в VK во встроенном WebView. В окно открывается https://vk.ru/;
 * после входа сессия забирается из cookies и сохраняется, окно закрывается само.
 */
class VkLoginActivity : Activity() {

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private var web: WebView? = null
    private var hint: TextView? = null

    private var closed = false
    // Сохранение сессии уже начато.
    private var taken = false
    // Когда впервые замечен `remixsid` только на login-домене (0 — не замечен).
    private var halfSince = 0L
    private var ready = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Telrodex)
        super.onCreate(savedInstanceState)
        // Через окно проходят пароль и cookies — запрещаем скриншоты и превью.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val d = resources.displayMetrics.density
        window.setBackgroundDrawable(SpaceBackground(d))

        // WebView может бросить уже при создании — тогда закрываемся с ошибкой.
        val wv = try {
            WebView(this)
        } catch (e: RuntimeException) {
            // Marked closed so that onDestroy does not call close() again.
            closed = true
            setResult(RESULT_FIRST_USER)
            finish()
            return
        }
        web = wv

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            fitsSystemWindows = true
        }

        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding((16 * d).toInt(), (10 * d).toInt(), (8 * d).toInt(), (6 * d).toInt())
        }
        bar.addView(TextView(this).apply {
            text = "Вход в аккаунт"
            textSize = 18f
            setTextColor(0xFFE9E6FF.toInt())
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(TextView(this).apply {
            text = "Закрыть"
            textSize = 15f
            setTextColor(0xFF67E8F9.toInt())
            setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())
            setOnClickListener { close(RESULT_CANCELED) }
        })
        root.addView(bar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        val info = TextView(this).apply {
            text = "Открываем страницу входа…"
            textSize = 13f
            setTextColor(0xFF9C95C9.toInt())
            setPadding((16 * d).toInt(), 0, (16 * d).toInt(), (8 * d).toInt())
        }
        hint = info
        root.addView(info, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Файлы, content:// и новые окна здесь не нужны.
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
        }
        wv.webViewClient = object : WebViewClient() {
            // Переходы основного фрейма разрешены только на страницы входа VK.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Only main-frame navigations are checked; subframes load without this filter.
                if (!request.isForMainFrame) return false
                if (VkAccount.isSignInPage(request.url.scheme, request.url.host)) return false
                say("Эта страница здесь не открывается.")
                return true
            }

            // Подлежит проверке и сам адрес перед загрузкой.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                val u = url?.let(Uri::parse) ?: return
                // about:blank is allowed so that a blank page does not trigger the message.
                if (url == "about:blank") return
                if (!VkAccount.isSignInPage(u.scheme, u.host)) {
                    view.stopLoading()
                    say("Эта страница здесь не открывается.")
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!closed && ready) say(
                    "Войдите. За кодом можно выйти и вернуться через «Недавние». " +
                        "Окно закроется само."
                )
                tryTake()
            }

            // Процесс рендера упал — WebView мёртв, закрываемся с ошибкой.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true tells WebView the app has handled the crash, so the app process
                // is not killed with it.
                close(RESULT_FIRST_USER)
                return true
            }
        }

        root.addView(FrameLayout(this).apply {
            addView(wv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        setContentView(root)

        // Начинаем с чистых cookies и хранилища, чтобы не подхватить прежнюю сессию.
        wipe {
            // The wipe callback can arrive after the user has already closed the window.
            if (closed || isFinishing || isDestroyed) return@wipe
            // Until the startup wipe finishes, tryTake and the onPageFinished hint stay idle, so
            // cookies from an earlier session are never read.
            ready = true
            wv.loadUrl("https://vk.ru/")
            // The first check runs 1.5 s after the load starts, then again every 1.5 s until the
            // window closes or the save begins.
            main.postDelayed(poll, 1_500)
        }
    }

    private fun say(text: String) {
        hint?.text = text
    }

    private val poll = object : Runnable {
        override fun run() {
            if (closed || taken) return
            tryTake()
            main.postDelayed(this, 1_500)
        }
    }

    // Домен vk.ru проверяется всегда первым.
    private fun tryTake() {
        if (closed || taken) return
        if (!ready) return

        val jar = CookieManager.getInstance()
        // vk.ru is read first, and vk.com is read only when vk.ru gives no full session. So if
        // both domains hold a session, the vk.ru one is saved.
        val complete = read(jar, "vk.ru") ?: read(jar, "vk.com")
        if (complete != null) {
            // Set before the background save starts, so the next poll tick or onPageFinished
            // cannot start a second save. The poll also stops rescheduling itself once this is
            // true.
            taken = true
            say("Сохраняем вход…")
            worker.execute {
                // Any exception from save becomes a failure result instead of killing the worker
                // thread. The activity then closes with RESULT_FIRST_USER.
                val saved = runCatching { VkAccount.save(applicationContext, complete) }.isSuccess
                // close() must run on the main thread. If the window was already closed, the call
                // returns without doing anything.
                main.post { close(if (saved) RESULT_OK else RESULT_FIRST_USER) }
            }
            return
        }

        // Полной сессии нет, но `remixsid` уже есть на login-домене — вход прошёл
        // наполовину. Если так держится слишком долго, подсказываем пользователю.
        val anyMid = listOf("vk.ru", "vk.com").any { site ->
            val c = jar.getCookie("https://login.$site/") ?: ""
            c.contains("remixsid=")
        }
        if (anyMid) {
            // A value of 0 means not seen yet. For example, if the cookie is first seen at 10 000
            // ms, the hint appears on the first poll after 35 000 ms.
            if (halfSince == 0L) {
                halfSince = SystemClock.elapsedRealtime()
            } else if (SystemClock.elapsedRealtime() - halfSince > 25_000) {
                say(
                    "Вход не распознан. Закройте и войдите снова " +
                        "или загрузите файл входа."
                )
            }
        } else {
            // The timer starts over whenever the cookie is gone from both login domains.
            halfSince = 0L
        }
    }

    private fun read(jar: CookieManager, site: String): VkAccount.Session? {
        val loginCookies = jar.getCookie("https://login.$site/")
        val siteCookies = jar.getCookie("https://$site/")
        // Если на основном домене сессии нет, пробуем мобильный.
        return VkAccount.fromCookies(siteCookies, loginCookies)
            ?: VkAccount.fromCookies(jar.getCookie("https://m.$site/"), loginCookies)
    }

    /**
     * Закрывает окно: освобождает WebView, чистит cookies и хранилище
     * и завершает активити с результатом [result].
     */
    private fun close(result: Int) {
        // close() can be reached from several places (the button, Back, a render crash, the save
        // result, onDestroy), but it only acts once.
        if (closed) return
        closed = true
        main.removeCallbacks(poll)

        web?.apply {
            stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            clearCache(true)
            clearHistory()
            destroy()
        }
        web = null

        setResult(result)
        // A second wipe removes the session cookies from WebView once the window is done. finish()
        // runs in the wipe callback.
        wipe { if (!isFinishing) finish() }
        // Подстраховка, если колбэк очистки cookies так и не придёт.
        main.postDelayed({ if (!isFinishing && !isDestroyed) finish() }, 2_000)
    }

    // Пока в WebView есть история — Back идёт обратно по ней.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val wv = web
        if (wv != null && wv.canGoBack()) wv.goBack() else close(RESULT_CANCELED)
    }

    /**
     * Удаляет веб-хранилище и все cookies, затем вызывает [then].
     */
    private fun wipe(then: () -> Unit) {
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            removeAllCookies { flush(); then() }
        }
    }

    override fun onDestroy() {
        // Завершились мимо close() — закрываемся здесь.
        if (isFinishing && !closed) close(RESULT_CANCELED)
        main.removeCallbacks(poll)
        web?.destroy()
        web = null
        // shutdown() lets a save already queued finish. Its later close() call returns at once
        // because closed is already true.
        worker.shutdown()
        super.onDestroy()
    }
}
