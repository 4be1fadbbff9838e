package com.beldaza.phone.setup

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldaza.phone.submitWirelessPairingCode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.adbd.AdbdStandIn
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class BuiltinShellControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun controller(adbd: AdbdStandIn) = BuiltinShellController.get(context).apply {
        AndroidKeyStoreStandIn.install()
        finder = adbd.finder
        tls = AdbdStandIn::tls
    }

    private fun BuiltinShellController.settled() = runBlocking {
        withTimeout(60_000) {
            wirelessState.first { it.phase == WirelessSetupPhase.Ready || it.phase == WirelessSetupPhase.Failed }
        }
    }

    @Test
    fun wizardCodePairsConnectsStartsTheHelperAndBootRestoresIt() {
        AdbdStandIn("482913").use { adbd ->
            val shell = controller(adbd)
            assertEquals("配对码不正确，请核对后重新输入", runBlocking { submitWirelessPairingCode(context, "111111") })
            assertEquals(WirelessSetupPhase.Failed, shell.wirelessState.value.phase)
            assertNull(runBlocking { submitWirelessPairingCode(context, "482913") })
            assertEquals(WirelessSetupPhase.Ready, shell.settled().phase)
            val start = adbd.commands.single()
            assertTrue(start, start.contains(" app_process ") && start.contains("com.beldaza.phone.shell.BeldazaHelperMain com.beldaza.phone "))

            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            val deadline = System.currentTimeMillis() + 30_000
            while (adbd.commands.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(listOf(start, start), adbd.commands)
            assertEquals(WirelessSetupPhase.Ready, shell.settled().phase)
        }
    }
}
