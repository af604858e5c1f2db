/*
 * Shows the page at AllowlistStatus.checkUrl in an embedded WebView that may only reach addresses
 * CheckPage.isLocal accepts. A status listener, added in onCreate and removed in onDestroy, calls
 * sync on every status change. sync closes the screen once the URL is cleared or not local, and
 * reloads only when the URL differs from the one shown.
 */
package ru.telrodex.client

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.ByteArrayInputStream
import ru.telrodex.client.ui.SpaceBackground

/** In-app renderer for the check page. Non-local URLs are neither followed nor loaded. */
class CheckActivity : Activity() {
    private var web: WebView? = null
    private var loading: View? = null
    private var shown: String? = null
    /**
     * Kept in a field so the same lambda instance reaches unlisten; a fresh lambda would not match
     * the registered one.
     */
    private val listener: () -> Unit = { sync() }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Telrodex)
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        window.setBackgroundDrawable(SpaceBackground(density))
        setContentView(R.layout.check_screen)
        findViewById<ImageView>(R.id.checkLogo).clipToOutline = true
        loading = findViewById(R.id.webLoading)
        val box = findViewById<FrameLayout>(R.id.webBox)
        box.clipToOutline = true
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        view.settings.setSupportMultipleWindows(false)
        view.webViewClient =
            object : WebViewClient() {
                // True cancels navigation to non-local URLs; false lets the WebView load local
                // ones itself.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ) = !CheckPage.isLocal(request.url.toString())

                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    // Null lets a local request load normally; every other request, including
                    // subresources, gets an empty 403 reply and never reaches the network.
                    if (CheckPage.isLocal(request.url.toString())) return null
                    return WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        403,
                        "Forbidden",
                        emptyMap(),
                        ByteArrayInputStream(ByteArray(0)),
                    )
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    loading?.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    loading?.visibility = View.GONE
                }
            }
        web = view
        // Index 0 puts the WebView beneath the box's existing children, so views declared in the
        // layout stay drawn over it.
        box.addView(view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        findViewById<View>(R.id.checkClose).setOnClickListener { finish() }
        AllowlistStatus.listen(listener)
        // The first sync loads the current URL, or finishes at once if none is set or it is not
        // local.
        sync()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sync()
    }

    private fun sync() {
        val url = AllowlistStatus.checkUrl
        if (url == null || !CheckPage.isLocal(url)) {
            finish()
            return
        }
        // Every status change calls sync, including live-stats updates; comparing with the shown
        // URL stops the same page from reloading each time.
        if (url != shown) {
            shown = url
            web?.loadUrl(url)
        }
    }

    override fun onDestroy() {
        AllowlistStatus.unlisten(listener)
        // Unlisten runs first, so no later status change can reach sync after the WebView is
        // destroyed.
        web?.destroy()
        web = null
        super.onDestroy()
    }
}
