package ru.telrodex.client

import android.content.Intent
import android.os.Looper
import com.belrilix.core.mobile.Mobile
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.telrodex.client.stubs.ShadowVpnBuilder
import ru.telrodex.client.stubs.ShadowVpnProtect
import ru.telrodex.client.stubs.TestRelay

/** A session through the core and the phone's VPN interface, and the tunnel config it rests on. */
@RunWith(RobolectricTestRunner::class)
class TunnelCoreTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun settle(what: String, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun switchingOnConnectsTheProfilesChannelsThroughTheTunnel() = TestRelay().use { relay ->
        val link = link(relays = listOf(relay.address()), channels = 3)
        EncryptedTextFile(app, "allowlist", 12039).write(link)
        assertFalse(app.noBackupFilesDir.walk().filter { it.isFile }
            .any { String(it.readBytes(), Charsets.ISO_8859_1).contains(relay.address()) })
        ShadowVpnService.setPrepareResult(null)
        val protectedBefore = ShadowVpnProtect.protectedFds().size

        val service = Robolectric.buildService(AllowlistVpnService::class.java,
            Intent(app, AllowlistVpnService::class.java).setAction(AllowlistVpnService.START))
            .create().startCommand(0, 1)
        // A fresh install meets the check first: its page's form, posted.
        settle("check") { AllowlistStatus.checkUrl != null }
        val post = URI(AllowlistStatus.checkUrl!!).toURL().openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write("pass=1".toByteArray()) }
        assertEquals(200, post.responseCode)

        settle("connected") { AllowlistStatus.state == WlState.CONNECTED && AllowlistStatus.live?.streams == 3 }
        assertEquals(3, AllowlistStatus.live!!.total)
        assertEquals(3, relay.channels())
        assertEquals(3, ShadowVpnProtect.protectedFds().size - protectedBefore)

        // The interface carries the profile's tunnel config; what the phone sends into it goes out.
        val tun = ShadowVpnBuilder.last()!!
        assertEquals(listOf("10.8.0.2/32"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("1.1.1.1"), tun.dnsServers)
        tun.packets.write(ByteArray(1400))
        tun.packets.flush()
        settle("traffic") { relay.received() == 1400L && AllowlistStatus.live?.txTotal == 1400L }

        service.destroy()
        settle("off") { AllowlistStatus.state == WlState.OFF && relay.channels() == 0 }
    }

    @Test
    fun tunnelConfigTextIsParsedOrRefused() {
        val full = Mobile.parseTunnelConfig("""
            # from the bot
            [Interface]
            PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
            Address = 10.8.0.2/32,fd00::2/128
            address = 10.8.0.3/32
            DNS = 1.1.1.1, 8.8.8.8
            MTU = 1380

            [Peer]
            PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
            AllowedIPs = 0.0.0.0/0, ::/0
        """.trimIndent(), 1280L)
        assertEquals("10.8.0.2/32, fd00::2/128, 10.8.0.3/32", full.addresses)
        assertEquals("1.1.1.1, 8.8.8.8", full.dns)
        assertEquals("0.0.0.0/0, ::/0", full.allowedIPs)
        assertEquals(1380L, full.mtu)

        // No MTU: the legacy one; no DNS, no peer: empty, which the link check then refuses.
        val bare = Mobile.parseTunnelConfig("[Interface]\r\nAddress = 10.0.0.2/32\r\n", 1280L)
        assertEquals(1280L, bare.mtu)
        assertEquals("", bare.dns)
        assertEquals("", bare.allowedIPs)

        for (bad in listOf("", "hello", "Address = 10.0.0.2/32", "[Peer]\nAllowedIPs = 0.0.0.0/0",
                "[Interface]\nMTU = big", "[Interface]\nMTU = 0", "[Tunnel]\nAddress = 10.0.0.2/32",
                "[Interface]\nAddress 10.0.0.2/32")) {
            assertThrows(bad, Exception::class.java) { Mobile.parseTunnelConfig(bad, 1280L) }
        }
    }
}
