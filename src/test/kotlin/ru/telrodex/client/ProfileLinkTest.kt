/*
 * Covers how BelriLixConfig parses a link and splits its fields, how AllowlistProfile accepts a
 * link, and how EncryptedTextFile seals text in the no-backup directory. Links are built by the
 * helpers link() and linkOf(). reason() reduces a parse to its refusal reason, or to null if the
 * link parsed. The file test writes and reads text, then damages the bytes on disk to show that a
 * read refuses instead of returning altered text.
 */
package ru.telrodex.client

import com.google.gson.JsonParser
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The link's parse rules and the encrypted file's refusals. */
@RunWith(RobolectricTestRunner::class)
class ProfileLinkTest {
    /**
     * null means the link parsed, and Invalid carries the reason it did not. Any other exception
     * escapes and fails the test.
     */
    private fun reason(link: String) =
        try { BelriLixConfig.parse(link); null } catch (e: BelriLixConfig.Invalid) { e.reason }

    @Test
    fun parseReadsTheLinkAndTellsWhyItRefuses() {
        // The relay list mixes an IPv4 address and a bracketed IPv6 address. Both are kept
        // verbatim in the core JSON.
        val good = link(relays = listOf("127.0.0.1:9", "[::1]:443"), channels = 3)
        val p = BelriLixConfig.parse(good)
        assertEquals(TEST_WG, p.wireGuard)
        // The network's resolvers unless the link names its own.
        assertEquals("""{"relays":["127.0.0.1:9","[::1]:443"],"channels":3,"dns":["9.9.9.9"]}""",
            BelriLixConfig.coreJson(p, listOf("9.9.9.9")))
        val own = BelriLixConfig.parse(link(dns = listOf("1.0.0.1")))
        assertEquals(listOf("1.0.0.1"), own.dnsServers)
        assertEquals(listOf("1.0.0.1"), JsonParser.parseString(BelriLixConfig.coreJson(own, listOf("9.9.9.9")))
            .asJsonObject["dns"].asJsonArray.map { it.asString })
        // Padding is optional; a link without channels asks for 4.
        val padded = "belrilix://" + Base64.getUrlEncoder().encodeToString(
            """{"wg":"x","relays":["r:12"]}""".toByteArray())
        // The standard URL encoder pads its output, and this payload ends in =, so the parser is
        // shown to accept padding.
        assertTrue(padded.endsWith("="))
        assertEquals(4, JsonParser.parseString(BelriLixConfig.coreJson(BelriLixConfig.parse(padded), emptyList()))
            .asJsonObject["channels"].asInt)

        // A wrong scheme, bad base64, a missing wg, a JSON array, a relay without a port and zero
        // channels all give FORMAT. Only an empty or absent relay list gives NO_RELAY.
        val format = BelriLixConfig.Reason.FORMAT
        assertEquals(format, reason("hello"))
        assertEquals(format, reason("belrilix://!!!"))
        assertEquals(format, reason(linkOf(mapOf("relays" to listOf("r:1")))))       // no wg
        assertEquals(format, reason("belrilix://" + Base64.getUrlEncoder().encodeToString("[1]".toByteArray())))
        assertEquals(format, reason(link(relays = listOf("relay-without-port"))))
        assertEquals(format, reason(link(channels = 0)))
        assertEquals(BelriLixConfig.Reason.NO_RELAY, reason(link(relays = emptyList())))
        assertEquals(BelriLixConfig.Reason.NO_RELAY, reason(linkOf(mapOf("wg" to TEST_WG))))
    }

    @Test
    fun addressesAndServersSplit() {
        // Items split on commas and whitespace. A bare address gets 32 for IPv4 and 128 for IPv6.
        assertEquals(listOf("10.8.0.2" to 32, "fd00::2" to 64, "10.9.0.1" to 32, "fd00::1" to 128),
            BelriLixConfig.cidrs("10.8.0.2/32, fd00::2/64,10.9.0.1 fd00::1"))
        // Blank items and surrounding spaces are dropped, and an empty string gives an empty list.
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), BelriLixConfig.splitServers(" 1.1.1.1,, 8.8.8.8 "))
        assertEquals(emptyList<String>(), BelriLixConfig.splitServers(""))
    }

    @Test
    fun formatCheckNeedsATunnelConfigNotRelays() {
        assertTrue(AllowlistProfile.accepts(link()))
        // Unlike parse(), accepts() takes a link with no relays.
        assertTrue(AllowlistProfile.accepts(link(relays = emptyList())))
        assertFalse(AllowlistProfile.accepts("garbage"))
        // A config with only an Interface section is refused, and so is one with only a Peer
        // section.
        assertFalse(AllowlistProfile.accepts(link(wg = "[Interface]\nAddress = 10.8.0.2/32\n")))
        assertFalse(AllowlistProfile.accepts(link(wg = "[Peer]\nAddress = 10.8.0.2/32\nAllowedIPs = 0.0.0.0/0")))
        // A long enough name makes the link too large to accept.
        assertFalse(AllowlistProfile.accepts(link(name = "x".repeat(12011))))
        // The given check decides; one that throws, as the core's parser does, refuses.
        assertFalse(AllowlistProfile.accepts(link()) { false })
        assertFalse(AllowlistProfile.accepts(link()) { throw IllegalArgumentException("not a config") })
        var seen = ""
        // The check is handed the link's wg text, the same text that parse() exposes as wireGuard.
        assertTrue(AllowlistProfile.accepts(link()) { seen = it; true })
        assertEquals(TEST_WG, seen)
    }

    @Test
    fun encryptedFileKeepsTheTextSealedAndRefusesTooLargeOrTampered() {
        val app = RuntimeEnvironment.getApplication()
        val file = EncryptedTextFile(app, "allowlist", 12039)
        // A file that was never written reads as null, not as a refusal.
        assertNull(file.read())
        // The text is padded to 12011 characters. The write of one more character below is
        // refused.
        val text = link().padEnd(12011, 'A')
        file.write(text)
        assertEquals(text, file.read())
        val onDisk = app.noBackupFilesDir.listFiles()!!.single()
        // The file on disk is 12039 bytes for this text, and the link's scheme does not appear in
        // its raw bytes.
        assertEquals(12039L, onDisk.length())
        assertFalse(String(onDisk.readBytes(), Charsets.ISO_8859_1).contains("belrilix"))

        // A write that is one character too long throws, and the previous content survives.
        refused { file.write("$text!") }
        assertEquals(text, file.read())                          // the old text stays

        val sealed = onDisk.readBytes()
        // Changing the single byte at offset 40 makes the read throw.
        onDisk.writeBytes(sealed.copyOf().also { it[40] = (it[40] + 1).toByte() })
        refused { file.read() }
        // One extra trailing zero byte also makes the read throw.
        onDisk.writeBytes(sealed + 0)
        refused { file.read() }
        // A caller tells a refused file apart from a missing one.
        File(app.noBackupFilesDir, onDisk.name.replace("allowlist", "account")).writeBytes(sealed)
        assertTrue(VkAccount.load(app) is VkAccount.Stored.Broken)

        // After delete(), the file reads as null again, just as before the first write.
        file.delete()
        assertNull(file.read())
    }

    private fun refused(block: () -> Unit) {
        // Any Exception counts as refused. fail() throws AssertionError, which is not an
        // Exception, so it is not caught here.
        try { block(); fail("not refused") } catch (_: Exception) { }
    }
}
