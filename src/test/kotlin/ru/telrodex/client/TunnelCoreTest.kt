/*
 * Runs one full session under Robolectric: a saved profile link starts AllowlistVpnService, the
 * check page is passed by posting its form, and the core opens the profile's three channels to a
 * local TestRelay. Every wait polls the process-wide AllowlistStatus, so the steps must run in
 * order: save, start, pass the check, connect, send, destroy.
 */
package ru.telrodex.client

import android.content.Intent
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import ru.telrodex.client.stubs.ShadowVpnBuilder
import ru.telrodex.client.stubs.ShadowVpnProtect
import ru.telrodex.client.stubs.TestRelay

/** A session through the core and the phone's VPN interface, and the tunnel config it rests on. */
@RunWith(RobolectricTestRunner::class)
class TunnelCoreTest {
    private val app = RuntimeEnvironment.getApplication()


    @Test
    fun switchingOnConnectsTheProfilesChannelsThroughTheTunnel() = TestRelay().use { relay ->
        val link = link(relays = listOf(relay.address()), channels = 3)
        // The scan that follows must not find the relay address as plain bytes in any no-backup
        // file; ISO-8859-1 maps each byte to one char, so any raw match shows.
        EncryptedTextFile(app, "allowlist", 12039).write(link)
        assertFalse(app.noBackupFilesDir.walk().filter { it.isFile }
            .any { String(it.readBytes(), Charsets.ISO_8859_1).contains(relay.address()) })
        ShadowVpnService.setPrepareResult(null)
        // Counted from here because the protected list is shared across the process; the
        // difference must equal the three channels.
        val protectedBefore = ShadowVpnProtect.protectedFds().size

        val service = Robolectric.buildService(AllowlistVpnService::class.java,
            Intent(app, AllowlistVpnService::class.java).setAction(AllowlistVpnService.START))
            .create().startCommand(0, 1)
        // A fresh install meets the check first: its page's form, posted.
        idleUntil("check") { AllowlistStatus.checkUrl != null }
        val post = URI(AllowlistStatus.checkUrl!!).toURL().openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write("pass=1".toByteArray()) }
        assertEquals(200, post.responseCode)

        // Both parts are needed: the state reads CONNECTED after the first channel, while streams
        // reaches 3 only once all channels are up.
        idleUntil("connected") { AllowlistStatus.state == WlState.CONNECTED && AllowlistStatus.live?.streams == 3 }
        assertEquals(3, AllowlistStatus.live!!.total)
        assertEquals(3, relay.channels())
        assertEquals(3, ShadowVpnProtect.protectedFds().size - protectedBefore)

        // The interface carries the profile's tunnel config; what the phone sends into it goes out.
        val tun = ShadowVpnBuilder.last()!!
        // These come from TEST_WG: its Address, AllowedIPs and DNS lines.
        assertEquals(listOf("10.8.0.2/32"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("1.1.1.1"), tun.dnsServers)
        // One 1400-byte write is read as one packet sent on one channel, so both counts must reach
        // exactly 1400.
        tun.packets.write(ByteArray(1400))
        tun.packets.flush()
        idleUntil("traffic") { relay.received() == 1400L && AllowlistStatus.live?.txTotal == 1400L }

        service.destroy()
        // OFF alone is not enough; zero relay channels shows the connections were really closed.
        idleUntil("off") { AllowlistStatus.state == WlState.OFF && relay.channels() == 0 }
    }
}
