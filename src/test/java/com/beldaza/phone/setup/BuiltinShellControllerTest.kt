/*
 * Tests BuiltinShellController's wireless pairing against an AdbdStandIn that accepts one
 * six-digit code. The code can come from submitWirelessPairingCode or from a notification reply.
 * After pairing, the controller must reach Ready and send exactly one command that starts the
 * helper. A boot broadcast must repeat that command, and a restore with adbd unreachable must end
 * in Failed.
 */
package com.beldaza.phone.setup

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.beldaza.phone.shell.adb.AdbServiceFinder
import com.beldaza.phone.submitWirelessPairingCode
import kotlinx.coroutines.awaitCancellation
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

    /**
     * get returns a shared controller, so each test rewires its finder and tls to the current adbd
     * before any pairing starts.
     */
    private fun controller(adbd: AdbdStandIn) = BuiltinShellController.get(context).apply {
        AndroidKeyStoreStandIn.install()
        finder = adbd.finder
        tls = AdbdStandIn::tls
    }

    /**
     * Blocks until the phase is Ready or Failed; after 60 s withTimeout throws and the test fails.
     */
    private fun BuiltinShellController.settled() = runBlocking {
        withTimeout(60_000) {
            wirelessState.first { it.phase == WirelessSetupPhase.Ready || it.phase == WirelessSetupPhase.Failed }
        }
    }

    /**
     * Returns quietly when the 30 s run out, and the next assertion reports the failure.
     */
    private fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    @Test
    fun wizardCodePairsConnectsStartsTheHelperAndBootRestoresIt() {
        AdbdStandIn("482913").use { adbd ->
            val shell = controller(adbd)
            // A wrong code returns a message for the user and moves the phase to Failed rather
            // than leaving it pending.
            assertEquals("配对码不正确，请核对后重新输入", runBlocking { submitWirelessPairingCode(context, "111111") })
            assertEquals(WirelessSetupPhase.Failed, shell.wirelessState.value.phase)
            PairingNotificationHelper.showInputPrompt(context, null)
            // A null result means success, and the pairing prompt posted just before must then be
            // gone.
            assertNull(runBlocking { submitWirelessPairingCode(context, "482913") })
            assertEquals(0, shadowOf(context.getSystemService(NotificationManager::class.java)).size())
            assertEquals(WirelessSetupPhase.Ready, shell.settled().phase)
            val start = adbd.commands.single()
            // The assertion message is the command itself, so a failed check prints what was
            // actually run.
            assertTrue(start, start.contains(" app_process ") && start.contains("com.beldaza.phone.shell.BeldazaHelperMain com.beldaza.phone "))

            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            // The boot work is not done when the looper goes idle, so the test polls until the
            // second command arrives.
            waitUntil { adbd.commands.size == 2 }
            // The restore after boot repeats the exact start command instead of pairing again.
            assertEquals(listOf(start, start), adbd.commands)
            assertEquals(WirelessSetupPhase.Ready, shell.settled().phase)

            // adbd gone and mDNS silent: the restore gives up and says so.
            adbd.close()
            // awaitCancellation never returns, so restoreAfterBoot comes back only because it ends
            // the search itself.
            shell.finder = AdbServiceFinder { _, _ -> awaitCancellation() }
            runBlocking { shell.restoreAfterBoot() }
            assertEquals(WirelessSetupPhase.Failed, shell.wirelessState.value.phase)
        }
    }

    @Test
    fun notificationReplyPairsAndReportsOnTheNotification() {
        AdbdStandIn("730461").use { adbd ->
            val shell = controller(adbd)
            val reply = Intent(context, PairingReplyReceiver::class.java).setAction(PairingNotificationHelper.ACTION_SUBMIT_CODE)
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder(PairingNotificationHelper.KEY_PAIRING_CODE).build()),
                reply,
                Bundle().apply { putCharSequence(PairingNotificationHelper.KEY_PAIRING_CODE, "730 461") },
            )
            context.sendBroadcast(reply)
            // Idling the main looper delivers the broadcast to PairingReplyReceiver.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(WirelessSetupPhase.Ready, shell.settled().phase)
            assertTrue(adbd.commands.single().contains("BeldazaHelperMain com.beldaza.phone "))
            val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
            // The result notification may appear after Ready is seen, so the test polls for it.
            waitUntil { notifications.size() > 0 }
            val shown = notifications.allNotifications.single()
            assertEquals("配对成功", shown.extras.getString(Notification.EXTRA_TITLE))
        }
    }
}
