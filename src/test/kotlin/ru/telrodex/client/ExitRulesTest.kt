/*
 * Checks how ExitParse reads API replies and how ExitPoller carries out one country choice. Both
 * run against a fresh ExitApiServer whose URL goes into ExitApi.PROPERTY. The poller is built with
 * injected runner, post, clock, sleep and op maker. This lets a test run background work inline,
 * step a fake clock, count sleeps and ops, or hold queued work and run it later. choose() turns
 * the callback into a return value by capturing the outcome of an inline run.
 */
package ru.telrodex.client

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules the exit-country jobs rest on: reading the API's replies and running one choice. */
class ExitRulesTest {
    /**
     * A new server is made before each test, so edits made in one test do not carry over to the
     * next.
     */
    private lateinit var server: ExitApiServer

    @Before fun up() {
        server = ExitApiServer(settleMs = 100).apply { add(CID) }
        System.setProperty(ExitApi.PROPERTY, server.url)
    }

    @After fun down() {
        server.close()
    }

    private fun obj(json: String) = JsonParser.parseString(json).asJsonObject

    @Test fun replyNeedsOneStrictObjectAndReadsErrors() {
        // The mapper reads n as an int. The cases show that Ok needs status 200, exactly one JSON
        // object, a boolean ok of true and a readable n. Anything else is bad_response carrying
        // the status.
        fun r(http: Int, body: String) = ExitParse.reply(http, body) { it["n"].asInt }
        fun broken(http: Int) = ExitResult.Err("bad_response", ExitText.GENERIC, http)
        assertEquals(ExitResult.Ok(1), r(200, """{"ok":true,"n":1}"""))
        assertEquals(broken(500), r(500, """{"ok":true,"n":1}"""))
        assertEquals(broken(200), r(200, """{"ok":true}"""))
        assertEquals(broken(200), r(200, """{"ok":"true","n":1}"""))
        assertEquals(broken(200), r(200, """{"ok":true,"n":1} {}"""))
        assertEquals(broken(200), r(200, """{'ok':true,'n':1}"""))
        assertEquals(broken(200), r(200, "[1]"))
        // The error code and message are trimmed, so " busy " becomes busy and the message keeps
        // its status of 503.
        assertEquals(ExitResult.Err("busy", "Занято", 503),
            r(503, """{"ok":false,"error":" busy ","message":" Занято "}"""))
        // A reply without a message falls back to ExitText.GENERIC.
        assertEquals(ExitResult.Err("rate_limited", ExitText.GENERIC, 429), r(429, """{"error":"rate_limited"}"""))
        // A reply with no error code gets bad_response but keeps its own message.
        assertEquals(ExitResult.Err("bad_response", "Нет", 400), r(400, """{"ok":false,"message":"Нет"}"""))
        // A 41-character code is refused and replaced by bad_response.
        assertEquals("bad_response", (r(400, """{"ok":false,"error":"${"x".repeat(41)}"}""") as ExitResult.Err).code)
        val long = r(400, """{"ok":false,"error":"e","message":"${"я".repeat(400)}"}""") as ExitResult.Err
        // A 400-character message is cut to its first 300 characters.
        assertEquals(300, long.message.length)
    }

    @Test fun stateRejectsItWholeOnOneBadPart() {
        val good = """{"current":{"cc":"nl","label":""},"want":{"cc":"de","label":"🇩🇪 Германия","ok":null},
            "suspended":false,"choices":[{"cc":"nl","label":"🇳🇱 Нидерланды","ok":true}],
            "pending":{"id":7,"status":"done"}}"""
        // The empty current label becomes the upper-cased code, so nl gives NL. A missing or null
        // ok reads as true, and a pending with no message gets an empty one.
        assertEquals(ExitState(ExitChoice("nl", "NL", true), ExitChoice("de", "🇩🇪 Германия", true), false,
            listOf(ExitChoice("nl", "🇳🇱 Нидерланды", true)), ExitPending(7, "done", "")), ExitParse.state(obj(good)))
        // A JSON null pending is accepted and means no pending choice.
        assertNull(ExitParse.state(obj(good).apply { add("pending", null) })!!.pending)
        // Each edit breaks one part: a choice without ok, a non-boolean suspended, a pending that
        // is not an object, a numeric message, a fractional id, or a missing want. Any one of them
        // makes the whole state null.
        val bad = listOf<JsonObject.() -> Unit>(
            { add("choices", obj("""{"a":[{"cc":"nl","label":"x"}]}""")["a"]) },
            { add("suspended", JsonPrimitive("no")) },
            { add("pending", JsonPrimitive("x")) },
            { add("pending", obj("""{"id":7,"status":"done","message":5}""")) },
            { add("pending", obj("""{"id":1.5,"status":"done"}""")) },
            { remove("want") },
        )
        bad.forEach { assertNull(ExitParse.state(obj(good).apply(it))) }
        // The status is trimmed. A string id or a blank status is refused.
        assertEquals(ExitQueued(3, "new"), ExitParse.queued(obj("""{"id":3,"status":" new "}""")))
        assertNull(ExitParse.queued(obj("""{"id":"3","status":"new"}""")))
        assertNull(ExitParse.queued(obj("""{"id":3,"status":" "}""")))
    }

    /**
     * Counts sleeps across all choose() calls in a test, because choose() never resets it.
     */
    private var sleeps = 0

    private fun choose(cc: String, cid: String = CID, onSleep: () -> Unit = {}): ExitOutcome? {
        // The fake clock moves only when sleep adds to it, so limitMs 500 with pollMs 50 allows at
        // most ten polls of fake time. The real Thread.sleep gives the server time to settle.
        var now = 0L
        var out: ExitOutcome? = null
        // runner and post run their work inline, so the outcome is set before choose() returns.
        ExitPoller(ExitApi(), runner = { it.run() }, post = { it.run() }, clock = { now },
            sleep = { now += it; sleeps++; onSleep(); Thread.sleep(it) }, pollMs = 50, limitMs = 500)
            .choose(cid, cc) { out = it }
        return out
    }

    @Test fun choiceEndsAsTheServerSettlesIt() {
        assertEquals(ExitOutcome.Done("Готово: выход теперь — 🇳🇱 Нидерланды"), choose("nl"))
        assertEquals(0, sleeps) // the country already running settles at once: no polling
        // An unavailable country fails, and the message says that the previous country was kept.
        assertEquals(ExitOutcome.Failed("🇫🇮 Финляндия сейчас недоступна, оставили прежнюю страну"), choose("fi"))
        // A cid of 32 f characters is not registered, so the choice fails with the
        // profile-not-found text.
        assertEquals(ExitOutcome.Failed("Профиль не найден — получите новую ссылку в боте"), choose("de", "f".repeat(32)))
        server.edit(CID) { suspended = true }
        // While the device is suspended the choice never settles before limitMs, so the result is
        // StillRunning.
        assertEquals(ExitOutcome.StillRunning, choose("se"))
        server.edit(CID) { suspended = false }
        var other = false
        // At the first sleep another device sets de, so the next poll finds this choice replaced.
        assertEquals(ExitOutcome.Failed(ExitText.REPLACED), choose("se") {
            if (!other) other = ExitApi().set(CID, "de", "another device") is ExitResult.Ok
        })
    }

    @Test fun offlineRetriesOnceWithTheSameOp() {
        // With the server closed every call fails. The poller sleeps once, retries once with the
        // op from a single opMaker call, and then reports Offline.
        server.close()
        var ops = 0
        var out: ExitOutcome? = null
        ExitPoller(ExitApi(), runner = { it.run() }, post = { it.run() }, sleep = { sleeps++ },
            opMaker = { ops++; "op" }).choose(CID, "de") { out = it }
        assertEquals(ExitOutcome.Offline, out)
        assertEquals(1, sleeps)
        assertEquals(1, ops)
    }

    @Test fun oneChoiceAtATimeAndCancelDropsIt() {
        val queued = ArrayList<Runnable>()
        // runner queues work instead of running it, so choose() returns while the poller is still
        // busy.
        val poller = ExitPoller(ExitApi(), runner = { queued += it }, post = { it.run() },
            clock = { 0L }, sleep = { Thread.sleep(it) }, pollMs = 50)
        var out: Any? = null
        assertTrue(poller.choose(CID, "de") { out = it })
        assertTrue(poller.busy)
        // A second choice is refused while one is in progress.
        assertFalse(poller.choose(CID, "se") { out = it })
        poller.load(CID) { out = it }
        // cancel() clears busy, and the queued choose and load then deliver nothing when they run.
        poller.cancel()
        assertFalse(poller.busy)
        queued.forEach { it.run() }
        assertNull(out)
        assertTrue(poller.choose(CID, "de") { out = it })
        // Only the last queued runnable, which belongs to the new choice, is run.
        queued.last().run()
        assertEquals(ExitOutcome.Done("Готово: выход теперь — 🇩🇪 Германия"), out)
    }

    companion object {
        /**
         * The server registers this cid in the setup method, and choose() uses it by default.
         */
        const val CID = "0123456789abcdef0123456789abcdef"
    }
}
