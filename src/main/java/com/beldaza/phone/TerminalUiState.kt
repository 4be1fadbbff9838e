/*
 * One snapshot of everything the screens draw: the bots and the launcher's settings, the relay
 * connection, the shell helper, wireless setup and guided assist, an active call, voice dictation,
 * command dispatch and the account-pairing card. Every field has a default, so an unpaired terminal
 * starts from TerminalUiState().
 */
package com.beldaza.phone

import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import com.beldaza.phone.setup.GuidedAssistState
import com.beldaza.phone.setup.WirelessShellState
import com.beldaza.phone.shell.ShellHelperState
import com.beldaza.phone.voice.VoiceDictationState

data class TerminalUiState(
    val bots: List<PhoneBotItem> = emptyList(),
    val focusedBotId: String = "",
    val pinnedBotIds: List<String> = emptyList(),
    val gridMode: LauncherGridMode = LauncherGridMode.AUTO,
    val faceTheme: FaceSurfaceTheme = FaceSurfaceTheme.OBSIDIAN,
    val connected: Boolean = false,
    val demoSquadActive: Boolean = false,
    val shellState: ShellHelperState = ShellHelperState(),
    val activeCall: ActiveCallUi? = null,
    val voiceState: VoiceDictationState = VoiceDictationState(),
    val pendingVoiceText: String? = null,
    val dispatchBusy: Boolean = false,
    val lastDispatchMessage: String? = null,
    val recentActivities: List<BotActivityRecord> = emptyList(),
    val serverUrl: String = "",
    val pairingBusy: Boolean = false,
    val pairingCode: String? = null,
    val pairingQrUrl: String? = null,
    val pairingError: String? = null,
    val wirelessState: WirelessShellState = WirelessShellState(),
    val assistState: GuidedAssistState = GuidedAssistState(),
)
