/*
 * The app's one activity. It shows the onboarding wizard at the step OnboardingStateMachine gives
 * for a snapshot of the device, until the terminal is paired and the wizard is finished or
 * skipped; then the launcher home. Every screen callback goes to PhoneTerminalEngine, TerminalPrefs
 * or a system Settings / role request.
 */
package com.beldaza.phone

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.beldaza.phone.setup.BeldazaSetupAccessibilityService
import com.beldaza.phone.setup.BuiltinShellController
import com.beldaza.phone.setup.DeveloperSettings
import com.beldaza.phone.setup.OnboardingSnapshot
import com.beldaza.phone.setup.OnboardingStateMachine

/**
 * On every composition the activity picks one of three screens: the wizard, the standby overlay or
 * the launcher. Its own fields are Compose state, so changing any of them recomposes and chooses
 * again.
 */
class MainActivity : ComponentActivity() {
    /**
     * The engine and the shell come from process-wide get calls, while prefs is a TerminalPrefs
     * built for this activity. lazy defers all three until first use, which comes after onCreate
     * has started.
     */
    private val engine by lazy { PhoneTerminalEngine.get(this) }
    private val prefs by lazy { TerminalPrefs(this) }
    private val shell by lazy { BuiltinShellController.get(this) }

    /** Bumped on resume and after each request, so the snapshot is read again from the device. */
    private var deviceTick by mutableIntStateOf(0)
    /**
     * When set, this reopens the wizard from the launcher even after it was dismissed; only
     * dismissWizard clears it.
     */
    private var wizardRequested by mutableStateOf(false)
    /**
     * While true and no wizard is due, the standby overlay replaces the launcher, and its onExit
     * clears this flag.
     */
    private var standbyOpen by mutableStateOf(false)

    /**
     * The result is ignored because the launcher checks the permission again through
     * onHasMicPermission.
     */
    private val micRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * When the role screen returns, bumping deviceTick recomposes and reads the role state again.
     */
    private val roleRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { deviceTick++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val ui by engine.state.collectAsState()
            // Reading deviceTick subscribes this content to it, so each bump recomposes and
            // rebuilds the snapshot from the device even when ui has not changed.
            deviceTick
            val snapshot = onboardingSnapshot(ui)
            // The wizard wins over standby and the launcher. For example, a paired terminal with
            // onboardingDismissed true and wizardRequested false falls through to standby or the
            // launcher, while clearing the pairing brings the wizard back.
            if (wizardRequested || !prefs.isPaired || !prefs.onboardingDismissed) {
                // The step is evaluated again on each recomposition from the fresh snapshot, so
                // returning from Settings can move the wizard forward.
                OnboardingWizardScreen(
                    ui = ui,
                    step = OnboardingStateMachine.evaluate(snapshot),
                    onUpdateServerUrl = engine::updateServerUrl,
                    onRefreshAccountPairing = engine::refreshAccountPairing,
                    onOpenWifiSettings = { startFirst(DeveloperSettings.wifiPage()) },
                    onOpenAccessibilitySettings = { startFirst(listOf(DeveloperSettings.accessibilitySettings())) },
                    onOpenAppInfoForRestricted = {
                        startFirst(listOf(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))))
                    },
                    onStartAutoConfigure = { BeldazaSetupAccessibilityService.startAutoConfigure(this) },
                    onOpenWirelessManual = { startFirst(DeveloperSettings.wirelessDebuggingPage()) },
                    onRequestDefaultDialer = { requestRole(RoleManager.ROLE_DIALER) },
                    onRequestDefaultLauncher = {
                        prefs.setLauncherAliasEnabled(true)
                        requestRole(RoleManager.ROLE_HOME)
                    },
                    onSkipWizard = ::dismissWizard,
                    onFinishWizard = ::dismissWizard,
                )
            } else if (standbyOpen) {
                LivingOledStandbyOverlay(ui, onExit = { standbyOpen = false })
            } else {
                BotLauncherScreen(
                    ui = ui,
                    onboardingSnapshot = snapshot,
                    onCycleTheme = engine::cycleTheme,
                    onSelectTheme = engine::selectTheme,
                    onSelectGridMode = engine::selectGridMode,
                    onFocusBot = engine::focusBot,
                    onTogglePinBot = engine::togglePinBot,
                    onToggleDemoSquad = engine::setDemoSquad,
                    onDispatchCommand = engine::dispatchCommand,
                    onHasMicPermission = {
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    },
                    onRequestMicPermission = { micRequest.launch(Manifest.permission.RECORD_AUDIO) },
                    onStartVoiceHold = engine::startVoiceHold,
                    onVoiceHoldCancelling = engine::setVoiceHoldCancelling,
                    onFinishVoiceHold = engine::finishVoiceHold,
                    onConsumeVoiceText = engine::consumeVoiceText,
                    onOpenWizard = { wizardRequested = true },
                    onOpenSettings = { startFirst(listOf(Intent(Settings.ACTION_SETTINGS))) },
                    onOpenStandbyClock = { standbyOpen = true },
                    onRefresh = engine::refresh,
                    onOpenVirtualDisplayPreview = { shell.openVirtualDisplayPreview() },
                    onTakeoverVirtualDisplay = { shell.takeoverVirtualDisplay() },
                    onCloseVirtualDisplay = { shell.closeVirtualDisplay() },
                    onLaunchAppInVirtualDisplay = { pkg, label -> shell.launchAppInVirtualDisplay(pkg, label) },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from Settings or a role screen resumes the activity, and this bump makes the
        // accessibility, Wi-Fi and role checks run again.
        deviceTick++
    }

    private fun dismissWizard() {
        // Persisting the flag keeps the wizard closed across restarts while paired. Skip and
        // finish both end here.
        prefs.onboardingDismissed = true
        wizardRequested = false
        deviceTick++
    }

    private fun onboardingSnapshot(ui: TerminalUiState): OnboardingSnapshot {
        val roles = getSystemService(RoleManager::class.java)
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // This is true only when an active network exists and reports Wi-Fi transport; a missing
        // service or no active network gives false.
        val wifi = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        return OnboardingSnapshot(
            accountPaired = prefs.isPaired,
            wifiConnected = wifi,
            accessibilityEnabled = BeldazaSetupAccessibilityService.isEnabled(this),
            helperConnected = ui.shellState.connected,
            helperPreviouslyPaired = shell.previouslyConfigured,
            isDefaultDialer = roles?.isRoleHeld(RoleManager.ROLE_DIALER) == true,
            isDefaultLauncher = roles?.isRoleHeld(RoleManager.ROLE_HOME) == true,
        )
    }

    private fun requestRole(role: String) {
        // Without a RoleManager the method returns before bumping deviceTick.
        val roles = getSystemService(RoleManager::class.java) ?: return
        // A role that is unavailable or already held launches nothing, but the tick still bumps
        // and the snapshot is read again.
        if (roles.isRoleAvailable(role) && !roles.isRoleHeld(role)) {
            roleRequest.launch(roles.createRequestRoleIntent(role))
        }
        deviceTick++
    }

    /** Starts the first intent that resolves; DeveloperSettings lists end with main Settings. */
    private fun startFirst(intents: List<Intent>) {
        // resolveActivity is null when no activity handles an intent; if none resolves, or the
        // list is empty, nothing starts.
        intents.firstOrNull { it.resolveActivity(packageManager) != null }?.let(::startActivity)
    }
}
