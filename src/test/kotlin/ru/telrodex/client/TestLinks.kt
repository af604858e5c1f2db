package ru.telrodex.client

import com.google.gson.Gson
import java.util.Base64

/** The tunnel config text a test link carries by default. */
const val TEST_WG = "[Interface]\nAddress = 10.8.0.2/32\nDNS = 1.1.1.1\nMTU = 1280\n" +
    "[Peer]\nAllowedIPs = 0.0.0.0/0\n"

/** Encodes any JSON-able map as a `belrilix://` link, unpadded as the bot sends it. */
fun linkOf(json: Map<String, Any?>): String = "belrilix://" +
    Base64.getUrlEncoder().withoutPadding().encodeToString(Gson().toJson(json).toByteArray())

/**
 * A profile link as the bot makes it; `relays = emptyList()` gives a link without relay data,
 * a null `cid` leaves the field out, a non-empty `dns` names the link's own resolvers.
 */
fun link(
    relays: List<String> = listOf("127.0.0.1:9"),
    cid: String? = "0123456789abcdef0123456789abcdef",
    name: String = "Pixel 7",
    channels: Int = 2,
    wg: String = TEST_WG,
    dns: List<String> = emptyList(),
): String = linkOf(
    linkedMapOf("name" to name, "cid" to cid, "wg" to wg, "relays" to relays,
        "channels" to channels, "dns" to dns.ifEmpty { null })
)

/**
 * Runs the paused main looper, letting real worker threads post back, until [done] holds;
 * fails after [ms] milliseconds.
 */
fun idleUntil(what: String, ms: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** The content of the dialog (sheet) shown last. */
fun latestDialogView(): android.view.View =
    org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView

/** The view a tap on the text [text] under [root] reaches: the text or its nearest tappable parent. */
fun findText(root: android.view.View, text: String): android.view.View {
    fun all(v: android.view.View): Sequence<android.view.View> = sequenceOf(v) +
        ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } }
            ?: emptySequence())
    val hit = all(root).first { it is android.widget.TextView && it.text.toString() == text }
    return generateSequence(hit) { it.parent as? android.view.View }.firstOrNull { it.hasOnClickListeners() } ?: hit
}

/** A page request as a WebView hands it to its client. */
fun webRequest(url: String, mainFrame: Boolean = true) = object : android.webkit.WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
