/*
 * Runs MainActivity from a cold start under Robolectric and walks the setup wizard. The steps
 * covered are account pairing and the server dialog, the Wi-Fi step, accessibility, the dialer and
 * home role requests, the developer-settings path, and manual adb pairing against a local adbd.
 * Each test seeds TerminalPrefs and the system shadows first. launch then resets the engine before
 * starting the activity, so the engine is built from that seeded state.
 */
package com.beldaza.phone

import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldaza.phone.setup.BuiltinShellController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.adbd.AdbdStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/** Starts the app as Android does and drives the wizard through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = TerminalPrefs(context)

    private fun launch(): ActivityScenario<MainActivity> {
        // Resetting first keeps engine state from an earlier test out of this one.
        TestApp.resetEngine()
        return ActivityScenario.launch(MainActivity::class.java).also { TestApp.settle(compose) }
    }

    @Test
    fun firstStartShowsAccountPairingAndTheServerDialogSavesTheRelayUrl() {
        launch()
        compose.onNodeWithText("连接你的 Beldaza 账号").assertExists()
        // A long press on the title opens the server dialog.
        compose.onNodeWithText("Beldaza").performTouchInput { longClick() }
        TestApp.settle(compose)
        compose.onNodeWithText("修改服务器").assertExists()
        compose.onNodeWithText(TerminalPrefs.DEFAULT_CLOUD_SERVER_URL).performTextReplacement("127.0.0.1:9/")
        compose.onNodeWithText("保存并刷新").performClick()
        TestApp.settle(compose)
        // The entered host gains an https scheme and loses its trailing slash, in prefs and in the
        // engine alike.
        assertEquals("https://127.0.0.1:9", prefs.serverUrl)
        assertEquals("https://127.0.0.1:9", PhoneTerminalEngine.get(context).state.value.serverUrl)
    }

    @Test
    fun pairedTerminalAsksForWifiOpensItsSettingsAndSkipIsStored() {
        paired()
        val wifiSettings = ComponentName("com.android.settings", "com.android.settings.WifiSettings")
        // Registers a Wi-Fi settings activity so the intent resolves and is recorded as started.
        shadowOf(context.packageManager).addActivityIfNotPresent(wifiSettings)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            wifiSettings,
            IntentFilter(Settings.ACTION_WIFI_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        launch()
        compose.onNodeWithText("先连一下 Wi-Fi").assertExists()
        compose.onNodeWithText("去连 Wi-Fi").performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.action)
        compose.onNodeWithText("跳过").performClick()
        TestApp.settle(compose)
        // Skipping is stored, and the Wi-Fi prompt leaves the screen.
        assertTrue(prefs.onboardingDismissed)
        compose.onNodeWithText("先连一下 Wi-Fi").assertDoesNotExist()
    }

    /** A paired terminal whose relay is a closed loopback port, so its heartbeats fail at once. */
    private fun paired() {
        prefs.deviceToken = "token"
        prefs.terminalId = "terminal"
        prefs.serverUrl = "http://127.0.0.1:9"
    }

    private fun pairedOnWifi() {
        paired()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Marking the active network as Wi-Fi moves the wizard past its Wi-Fi step.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun wifiNetworkMovesTheWizardToAccessibility() {
        pairedOnWifi()
        launch()
        // The accessibility step's help link opens the restricted-settings dialog.
        compose.onNodeWithText("打开引导协助").performClick()
        compose.onNodeWithText("开关是灰色的点不动？点这里 2 步放行 ›").performClick()
        TestApp.settle(compose)
        compose.onNodeWithText("需要允许受限设置").assertExists()
    }

    @Test
    fun connectedHelperLeadsToTheDialerAndLauncherRoleRequests() {
        paired()
        val roles = context.getSystemService(RoleManager::class.java)
        // Declares the dialer and home roles available on this device.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER)
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME)
        val scenario = launch()
        // Attaching a helper binder marks the shell as connected; waitFor polls until the engine
        // state says so.
        BuiltinShellController.get(context).onHelperAttached(Binder(), 4242)
        TestApp.waitFor(compose) { PhoneTerminalEngine.get(context).state.value.shellState.connected.takeIf { it } }
        compose.onNodeWithText("设为默认电话").performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val dialer = app.nextStartedActivity
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, dialer.action)
        assertEquals(RoleManager.ROLE_DIALER, dialer.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // Marks the role as held and returns RESULT_OK to the activity, as the system role dialog
        // would, which advances the wizard to the launcher step.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER)
        scenario.onActivity { shadowOf(it).receiveResult(dialer, Activity.RESULT_OK, null) }
        TestApp.settle(compose)
        compose.onNodeWithText("设为 Beldaza 桌面").performClick()
        assertEquals(RoleManager.ROLE_HOME, app.nextStartedActivity.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // Requesting the home role also enables the launcher alias kept in prefs.
        assertTrue(prefs.isLauncherAliasEnabled())
    }

    @Test
    fun autoConfigureWithoutTheRunningServiceOpensWirelessDebuggingAndPromptsForTheCode() {
        pairedOnWifi()
        // Accessibility is switched on in settings but no service instance runs, so auto-configure
        // opens developer settings instead.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.beldaza.phone/com.beldaza.phone.setup.BeldazaSetupAccessibilityService")
        launch()
        compose.onNodeWithText("自动升级全能模式").performClick()
        TestApp.settle(compose)
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, app.nextStartedActivity.action)
        // Exactly one notification is posted, and the engine waits for the user to tap.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertTrue(PhoneTerminalEngine.get(context).state.value.assistState.waitingForUserTap)
    }

    // Robolectric gives a wrap-content window the whole screen, so on a screen wider than the dialog's
    // preferred 320 dp each pass measures the dialog at two widths and its text field never settles;
    // a phone gives the window the width it measured.
    @Test
    @Config(qualifiers = "w320dp-h700dp-xxhdpi")
    fun wizardCodeDialogShowsAWrongCodeAndPairsWithTheRightOneAgainstTheAdbd() {
        pairedOnWifi()
        // Expects pairing code 482913; use closes it when the block ends, pass or fail.
        AdbdStandIn("482913").use { adbd ->
            launch()
            // Installed after launch and before any pairing runs.
            AndroidKeyStoreStandIn.install()
            BuiltinShellController.get(context).apply {
                // Points the shell controller at this adbd's finder and TLS setup.
                finder = adbd.finder
                tls = AdbdStandIn::tls
            }
            compose.onNodeWithText("我自己手动配对").performClick()
            TestApp.settle(compose)
            // A wrong code goes in first; waitFor polls until the error text appears.
            compose.onNodeWithText("6 位数字").performTextReplacement("111111")
            compose.onNodeWithText("配对").performClick()
            TestApp.waitFor(compose) { compose.onAllNodesWithText("配对码不正确，请核对后重新输入").fetchSemanticsNodes().firstOrNull() }
            // The field now holds 111111, so it is found by that text and replaced with the right
            // code.
            compose.onNodeWithText("111111").performTextReplacement("482913")
            compose.onNodeWithText("配对").performClick()
            TestApp.waitFor(compose) { adbd.commands.firstOrNull() }
            // Pairing worked if the adbd receives exactly one command, and that command starts the
            // helper's main class for this package.
            assertTrue(adbd.commands.single().contains("com.beldaza.phone.shell.BeldazaHelperMain com.beldaza.phone"))
            // The code dialog closes once pairing succeeds.
            compose.onNodeWithText("输入配对码").assertDoesNotExist()
        }
    }
}
