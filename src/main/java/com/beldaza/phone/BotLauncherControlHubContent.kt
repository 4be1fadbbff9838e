/*
 * Renders the control hub overlay from launcher state and callbacks captured at construction. The
 * caller shares two MutableState holders with it: the active hub tab is read from and written back
 * to hubTabState, and showHubSheetState controls whether the sheet is shown. Selecting a bot,
 * launching an app and the standby-clock, settings and wizard actions all clear the sheet flag
 * before or alongside their outer handler. Theme, grid-mode, pin, demo-squad and refresh callbacks
 * are passed through unchanged, so the hub stays open after them.
 */
package com.beldaza.phone

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import com.beldaza.phone.setup.OnboardingSnapshot

/**
 * Callbacks and state are fixed per instance, so a new instance is needed whenever any captured
 * value changes.
 */
class BotLauncherControlHubContent(
    private val ui: TerminalUiState,
    private val orderedBots: List<PhoneBotItem>,
    private val onboardingSnapshot: OnboardingSnapshot,
    private val palette: ThemeChromePalette,
    private val compact: Boolean,
    private val onSelectTheme: (FaceSurfaceTheme) -> Unit,
    private val onSelectGridMode: (LauncherGridMode) -> Unit,
    private val onFocusBot: (String) -> Unit,
    private val onTogglePinBot: (String) -> Unit,
    private val onToggleDemoSquad: (Boolean) -> Unit,
    private val onOpenStandbyClock: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenWizard: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onLaunchAppInVirtualDisplay: (String, String) -> Unit,
    private val hubTabState: MutableState<HubTab>,
    private val showHubSheetState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Picking a bot in the hub does three things in order: it focuses that bot, forces SINGLE
        // grid mode so only the focused bot is shown, and then hides the sheet.
        ControlHubOverlay(
            ui = ui,
            bots = orderedBots,
            snapshot = onboardingSnapshot,
            activeTab = hubTabState.value,
            palette = palette,
            compact = compact,
            onSelectTab = { hubTabState.value = it },
            onSelectTheme = onSelectTheme,
            onSelectGridMode = onSelectGridMode,
            onFocusBot = { id ->
                onFocusBot(id)
                onSelectGridMode(LauncherGridMode.SINGLE)
                showHubSheetState.value = false
            },
            onTogglePinBot = onTogglePinBot,
            onToggleDemoSquad = onToggleDemoSquad,
            onOpenStandbyClock = {
                showHubSheetState.value = false
                onOpenStandbyClock()
            },
            onOpenSettings = {
                showHubSheetState.value = false
                onOpenSettings()
            },
            onOpenWizard = {
                showHubSheetState.value = false
                onOpenWizard()
            },
            onRefresh = onRefresh,
            onLaunchAppInVirtualDisplay = { pkg, label ->
                showHubSheetState.value = false
                onLaunchAppInVirtualDisplay(pkg, label)
            },
            onDismiss = { showHubSheetState.value = false },
        )
    }

}
