/*
 * Drives BeldazaSetupAccessibilityService through hand-built node trees that mimic Settings
 * screens. Each show() swaps in a new root window and fires a window-change event. The service
 * answers by acting on nodes, the node listeners record those actions in taps, and started() pops
 * the activities the service opened. The tests cover the full walk from the version page to
 * pairing and a later restore, and the fallback to a notification prompt when a dialog can't be
 * read or a step stalls. They also cover per-manufacturer start pages and the rules for reading
 * the pairing dialog and detecting that the service is enabled.
 */
package com.beldaza.phone.setup

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import stubs.adbd.AdbdStandIn
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GuidedAssistTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val cr = context.contentResolver
    private val service = Robolectric.buildService(BeldazaSetupAccessibilityService::class.java).create()
    /**
     * The text of every node the service acted on, in order.
     */
    private val taps = mutableListOf<String>()

    @Before
    fun fresh() {
        // Clears the cached singletons by reflection, so each test gets a fresh controller and
        // device profile; so does the second half of the profile test. first throws if neither
        // field name exists.
        for (owner in listOf(BuiltinShellController::class.java, DeviceProfile::class.java)) {
            owner.declaredFields.first { it.name == "instance" || it.name == "cached" }
                .apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun destroy() {
        service.destroy()
    }

    /** A Settings-like node; a tap on it is logged as its text (or its first child's). */
    private fun node(
        text: String?, vararg children: AccessibilityNodeInfo, clickable: Boolean = false,
        checkable: Boolean = false, checked: Boolean = false, onTap: () -> Unit = {},
    ): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
        this.text = text
        isClickable = clickable
        isCheckable = checkable
        isChecked = checked
        // A node with no text that isn't clickable counts as a scrollable container, the shape of
        // a settings list.
        isScrollable = text == null && !clickable
        children.forEach { shadowOf(this).addChild(it) }
        // A row has no text of its own, so it is named by its title child and taps read like the
        // labels a user sees; a node with neither logs "null".
        val name = text ?: children.firstOrNull()?.text
        // Every action on the node is logged, not just clicks, and returning true reports it as
        // handled.
        shadowOf(this).setOnPerformActionListener { _, _ -> taps += "$name"; onTap(); true }
    }

    private fun row(title: String, switch: Boolean? = null, onTap: () -> Unit = {}) = node(
        null, node(title), *listOfNotNull(switch?.let { node("switch", clickable = true, checkable = true, checked = it) })
            .toTypedArray(), clickable = true, onTap = onTap,
    )

    private fun show(root: AccessibilityNodeInfo) {
        shadowOf(service.get()).setRootInActiveWindow(root)
        // The window-state change is what makes the service reread the screen, so every new page
        // needs one.
        service.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    }

    /**
     * Each call takes the next started activity off the queue, so consecutive calls see different
     * intents.
     */
    private fun started() = shadowOf(service.get()).nextStartedActivity

    private fun dialog(vararg lines: String) = node(null, node("Pair with device"), *lines.map { node(it) }.toTypedArray())

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // Loops until the condition holds or 60 s pass, idling the main looper between 10 ms
        // sleeps; it does not fail on timeout.
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * USB debugging is on and wireless debugging is off, so the service has to turn wireless
     * debugging on from here.
     */
    private val developerPage get() = node(null, row("USB debugging", true), row("Wireless debugging", false))

    @Test
    fun autoConfigureWalksSettingsPairsAndLaterRestoresWithoutTheService() {
        AdbdStandIn("482913").use { adbd ->
            val shell = BuiltinShellController.get(context).apply {
                AndroidKeyStoreStandIn.install()
                finder = adbd.finder
                tls = AdbdStandIn::tls
            }
            var versionTaps = 0
            val aboutPhone = node(null, row("Device name"), row("Build number") {
                // The seventh tap switches developer options on, as Settings does once the build
                // number is tapped enough times.
                if (++versionTaps == 7) Settings.Global.putInt(cr, "development_settings_enabled", 1)
            })
            BeldazaSetupAccessibilityService.startAutoConfigure(context)
            shadowOf(Looper.getMainLooper()).idle()
            // Developer options start off, so the first page opened is the device info page.
            assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, started().action)
            show(aboutPhone)
            // The page is shown again so the service has a new event to act on once developer
            // options are unlocked.
            show(aboutPhone)
            val wirelessPage = started()
            // The fragment args key asks Settings to point at the wireless debugging entry.
            assertEquals("toggle_adb_wireless", wirelessPage.getStringExtra(":settings:fragment_args_key"))
            assertTrue(DeveloperSettings.wirelessDebugging(cr))
            show(developerPage)
            // The wireless page shows its own address and the pairing row; the service should tap
            // only the pairing row here.
            show(node(null, row("Use wireless debugging", true), node("127.0.0.1:5555"), row("Pair device with pairing code")))
            // The dialog carries both the code and adbd's pairing port, which is enough to pair
            // without the user.
            show(dialog("Wi-Fi pairing code", "482913", "IP address & Port", "127.0.0.1:${adbd.pairingPort}"))
            // The log holds seven build-number taps, then one tap on the wireless row and one on
            // the pairing row; no switch or address is touched.
            assertEquals(List(7) { "Build number" } + listOf("Wireless debugging", "Pair device with pairing code"), taps)

            settle { !BeldazaSetupAccessibilityService.assistState.value.active }
            assertEquals("配对成功，正在启动外壳助手…", BeldazaSetupAccessibilityService.assistState.value.statusText)
            assertEquals(WirelessSetupPhase.Ready, runBlocking {
                // The >= check relies on the phase enum's order, and the assertEquals then rules
                // out any later phase.
                withTimeout(60_000) { shell.wirelessState.first { it.phase >= WirelessSetupPhase.Ready } }.phase
            })

            service.destroy()
            // With the service destroyed and pairing done earlier, the restart restores the helper
            // directly and sends the start command a second time.
            BeldazaSetupAccessibilityService.startAutoConfigure(context)
            settle { adbd.commands.size == 2 && !BeldazaSetupAccessibilityService.assistState.value.active }
            assertEquals("外壳助手已恢复", BeldazaSetupAccessibilityService.assistState.value.statusText)
        }
    }

    @Test
    fun unreadableDialogAndStalledStepsFallBackToTheNotificationPrompt() {
        // Developer options are already on, so the walk starts on the developer settings page.
        Settings.Global.putInt(cr, "development_settings_enabled", 1)
        BeldazaSetupAccessibilityService.startAutoConfigure(context)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started().action)
        show(developerPage)
        show(node(null, row("Use wireless debugging", true), row("Pair device with pairing code")))
        // The dialog has no code line, so the service cannot finish pairing by itself.
        show(dialog("Wi-Fi pairing code", "IP address & Port", "127.0.0.1:37099"))
        val notes = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("已找到配对窗口，输入 6 位配对码即可", notes.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        BeldazaSetupAccessibilityService.assistState.value.let {
            // The assist stops, waits for the user and marks the manual fallback.
            assertTrue(it.waitingForUserTap && it.fallbackToManual && !it.active)
        }

        // A page that never shows the wanted row gives up after the step's time.
        BeldazaSetupAccessibilityService.startAutoConfigure(context)
        shadowOf(Looper.getMainLooper()).idle()
        val page = node(null, row("USB debugging", true))
        show(page)
        // The wanted row is missing, so the service scrolls the list exactly once and then waits
        // for a new page.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), shadowOf(page).performedActions)
        assertTrue(BeldazaSetupAccessibilityService.assistState.value.active)
        // 21 s of looper time pass with no new page; the step's time limit must be shorter than
        // that for the fallback to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(BeldazaSetupAccessibilityService.assistState.value.fallbackToManual)
    }

    @Test
    fun profilesPickTheRowsSwitchesAndVersionPages() {
        ShadowBuild.setManufacturer("vivo")
        BeldazaSetupAccessibilityService.startAutoConfigure(context)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started().action)
        // For this manufacturer the walk starts on developer options and flips the row's switch
        // child, not the row itself.
        show(node(null, row("开发者选项", false)))
        assertEquals(listOf("switch"), taps)

        // Called by hand to drop the cached profile so the new manufacturer is read.
        fresh()
        taps.clear()
        ShadowBuild.setManufacturer("samsung")
        BeldazaSetupAccessibilityService.startAutoConfigure(context)
        shadowOf(Looper.getMainLooper()).idle()
        show(node(null, row("Software information")))
        // Build number is tapped exactly seven times even though nothing here unlocks developer
        // options.
        show(node(null, row("Build number")))
        assertEquals(listOf("Software information") + List(7) { "Build number" }, taps)
    }

    @Test
    fun dialogReadingRulesAndEnabledCheck() {
        fun read(vararg texts: String) =
            BeldazaSetupAccessibilityService.readPairingDialog(texts.map { node(it) })
        // The code is trimmed, the port is taken from after the colon, and the dialog title sets
        // the third field.
        assertEquals(PairingDialogReading("482913", 41877, true), read("Pair with device", " 482913 ", "127.0.0.1:41877"))
        // The wireless page shows the connect address and the pairing row, not the dialog.
        assertEquals(PairingDialogReading(null, 5555, false), read("Pair device with pairing code", "127.0.0.1:5555"))
        // A localized dialog title still counts. A seven-digit number, a mixed build string and an
        // address without a port yield no code and no port.
        assertEquals(PairingDialogReading(null, null, true), read("与设备配对", "4829130", "Build 123456A", "IP 127.0.0.1"))

        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        Settings.Secure.putString(cr, key, "com.beldaza.phone/.Other:x.y/.Z")
        // Another component in the same package does not count; only the setup service's own entry
        // in the colon-separated list does.
        assertFalse(BeldazaSetupAccessibilityService.isEnabled(context))
        Settings.Secure.putString(cr, key, "x.y/.Z:com.beldaza.phone/.setup.BeldazaSetupAccessibilityService")
        assertTrue(BeldazaSetupAccessibilityService.isEnabled(context))
    }
}
