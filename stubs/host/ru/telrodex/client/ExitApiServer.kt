// Stand-in for the provider's exit-country API server (the https endpoint behind ExitApi, which on
// the provider's side switches the exit machines of a profile). It serves the same two POST calls
// on 127.0.0.1 with the self-signed certificate in stubs/host/exit-api.p12.
package ru.telrodex.client

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Keeps per `cid` the offered countries, the current and wanted one, the paused flag and the last
 * change. A change gets the next id and status "new"; [settleMs] later it is "done" (the exit
 * moves) or "failed" (the country is unavailable). While the device is paused it stays "new".
 * A change to the country that already runs settles at once. The same `op` names the same change.
 */
class ExitApiServer(private val settleMs: Long = 300, keystore: File = File(KEYSTORE)) : AutoCloseable {

    class Profile(val choices: List<ExitChoice>, var current: String) {
        var want = current
        var suspended = false
        var pending: Change? = null
        val ops = HashMap<String, Change>()
    }

    class Change(val id: Long, val cc: String, val at: Long) {
        var status = "new"
        var message = ""
    }

    private val profiles = HashMap<String, Profile>()
    private var lastId = 0L
    private val server: HttpsServer

    /** The base address to give ExitApi through `telrodex.exit_api`. */
    val url: String

    init {
        val ks = KeyStore.getInstance("PKCS12")
        keystore.inputStream().use { ks.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASSWORD.toCharArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/v1/exit/state") { answer(it) { body -> state(body) } }
        server.createContext("/v1/exit/set") { answer(it) { body -> set(body) } }
        server.start()
        url = "https://127.0.0.1:${server.address.port}/v1"
    }

    /** Serves [cid] with [choices], running [current] (the first choice by default). */
    @Synchronized
    fun add(cid: String, choices: List<ExitChoice> = CHOICES, current: String = choices.first().cc) {
        profiles[cid] = Profile(choices, current)
    }

    @Synchronized
    fun <T> edit(cid: String, block: Profile.() -> T): T = profiles.getValue(cid).block()

    override fun close() = server.stop(0)

    private fun state(body: JsonObject): Pair<Int, JsonObject> {
        val p = profile(body) ?: return unknownCid()
        settle(p)
        return 200 to ok().apply {
            add("current", choice(p, p.current))
            add("want", choice(p, p.want))
            addProperty("suspended", p.suspended)
            add("choices", JsonArray().apply { p.choices.forEach { add(choice(p, it.cc)) } })
            add("pending", p.pending?.let { c ->
                JsonObject().apply {
                    addProperty("id", c.id); addProperty("status", c.status); addProperty("message", c.message)
                }
            })
        }
    }

    private fun set(body: JsonObject): Pair<Int, JsonObject> {
        val p = profile(body) ?: return unknownCid()
        val cc = text(body, "cc") ?: return badRequest()
        val op = text(body, "op") ?: return badRequest()
        if (p.choices.none { it.cc == cc }) {
            return 400 to error("unknown_country", "Такой страны нет в списке")
        }
        val change = p.ops.getOrPut(op) {
            Change(++lastId, cc, now()).also {
                p.want = cc
                p.pending = it
            }
        }
        settle(p)
        return 200 to ok().apply { addProperty("id", change.id); addProperty("status", change.status) }
    }

    private fun settle(p: Profile) {
        val c = p.pending ?: return
        if (c.status != "new" || p.suspended) return
        if (c.cc != p.current && now() - c.at < settleMs) return
        val choice = p.choices.first { it.cc == c.cc }
        if (choice.ok) {
            p.current = c.cc
            c.status = "done"
            c.message = "Готово: выход теперь — ${choice.label}"
        } else {
            p.want = p.current
            c.status = "failed"
            c.message = "${choice.label} сейчас недоступна, оставили прежнюю страну"
        }
    }

    private fun answer(ex: HttpExchange, handle: (JsonObject) -> Pair<Int, JsonObject>) {
        val (code, reply) = try {
            val body = JsonParser.parseString(String(ex.requestBody.readBytes(), Charsets.UTF_8))
            if (ex.requestMethod != "POST" || !body.isJsonObject) badRequest()
            else synchronized(this) { handle(body.asJsonObject) }
        } catch (_: RuntimeException) {
            badRequest()
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun profile(body: JsonObject): Profile? = text(body, "cid")?.let { profiles[it] }

    private fun choice(p: Profile, cc: String): JsonObject {
        val c = p.choices.first { it.cc == cc }
        return JsonObject().apply { addProperty("cc", c.cc); addProperty("label", c.label); addProperty("ok", c.ok) }
    }

    private fun text(o: JsonObject, name: String): String? =
        o[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun ok() = JsonObject().apply { addProperty("ok", true) }

    private fun error(code: String, message: String) = JsonObject().apply {
        addProperty("ok", false); addProperty("error", code); addProperty("message", message)
    }

    private fun unknownCid() = 404 to error("unknown_cid", "Профиль не найден — получите новую ссылку в боте")

    private fun badRequest() = 400 to error("bad_request", "Неверный запрос")

    private fun now() = System.nanoTime() / 1_000_000

    companion object {
        const val KEYSTORE = "stubs/host/exit-api.p12"
        const val PASSWORD = "telrodex"

        /** The countries a profile is offered unless a test gives others; Финляндия is unavailable. */
        val CHOICES = listOf(
            ExitChoice("nl", "🇳🇱 Нидерланды", true),
            ExitChoice("de", "🇩🇪 Германия", true),
            ExitChoice("fi", "🇫🇮 Финляндия", false),
            ExitChoice("se", "🇸🇪 Швеция", true),
        )

        /** By hand, from the project directory: serves the cids given (or one demo cid) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ExitApiServer(1500)
            val cids = args.ifEmpty { arrayOf("0123456789abcdef0123456789abcdef") }
            cids.forEach { server.add(it) }
            println("Exit API stand-in: ${server.url} (cid ${cids.joinToString()})")
            println("Run the client with -D${ExitApi.PROPERTY}=${server.url} " +
                "-Djavax.net.ssl.trustStore=${File(KEYSTORE).absolutePath} -Djavax.net.ssl.trustStorePassword=$PASSWORD")
        }
    }
}
