package ru.telrodex.client

import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.telrodex.client.stubs.ShadowMobile
import ru.telrodex.client.stubs.TestRelay

@RunWith(RobolectricTestRunner::class)
class CoreScratchTmpTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun settle(what: String, done: () -> Boolean) {
        repeat(1500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        println("TIMEOUT $what state=${AllowlistStatus.state} ${AllowlistStatus.detail}")
    }
    @Test fun scratch() = TestRelay().use { relay ->
        val t0 = System.currentTimeMillis()
        EncryptedTextFile(app, "allowlist", 12039).write(link(relays = listOf("127.0.0.1:1", relay.address()), channels = 2))
        File(app.noBackupFilesDir, "belrilix").mkdirs(); File(app.noBackupFilesDir, "belrilix/" + ShadowMobile.PASS_MARK).writeText("x")
        ShadowVpnService.setPrepareResult(null)
        println("T written " + (System.currentTimeMillis() - t0))
        val service = Robolectric.buildService(AllowlistVpnService::class.java,
            Intent(app, AllowlistVpnService::class.java).setAction(AllowlistVpnService.START)).create().startCommand(0, 1)
        println("T started " + (System.currentTimeMillis() - t0))
        settle("connecting") { AllowlistStatus.state == WlState.CONNECTING }
        println("T connecting " + (System.currentTimeMillis() - t0))
        settle("connected") { AllowlistStatus.state == WlState.CONNECTED }
        println("T connected " + (System.currentTimeMillis() - t0) + " " + AllowlistStatus.live)
        relay.drop()
        settle("retry") { AllowlistStatus.detail.contains("Повторная") }
        println("T retry " + (System.currentTimeMillis() - t0) + " " + AllowlistStatus.detail)
        settle("connected2") { AllowlistStatus.state == WlState.CONNECTED }
        println("T connected2 " + (System.currentTimeMillis() - t0) + " " + AllowlistStatus.live)
        relay.fail("VK_ACCOUNT_LOGIN needed")
        settle("failed") { AllowlistStatus.state == WlState.FAILED }
        println("T failed " + (System.currentTimeMillis() - t0) + " " + AllowlistStatus.state + " " + AllowlistStatus.detail)
        println(AllowlistStatus.log())
        service.destroy()
        Unit
    }
}
