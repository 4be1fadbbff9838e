/*
 * The terminal's one engine per process: it holds the UI state every screen and service reads,
 * keeps the launcher settings in TerminalPrefs, and speaks to the relay (account pairing,
 * heartbeat and bot list, command dispatch, voice dictation) on its own background scope.
 */
package com.beldaza.phone

import android.content.Context
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PhoneTerminalEngine private constructor(context: Context) {
    private val appContext = context.applicationContext
    val prefs = TerminalPrefs(appContext)

    private val _state = MutableStateFlow(
        TerminalUiState(
            focusedBotId = prefs.focusedBotId.orEmpty(),
            pinnedBotIds = prefs.pinnedBotIds,
            gridMode = prefs.gridMode,
            faceTheme = prefs.faceTheme,
            serverUrl = prefs.serverUrl,
        ),
    )
    val state: StateFlow<TerminalUiState> = _state.asStateFlow()

    fun cycleTheme() = selectTheme(_state.value.faceTheme.next())

    fun selectTheme(theme: FaceSurfaceTheme) {
        prefs.faceTheme = theme
        _state.update { it.copy(faceTheme = theme) }
    }

    fun selectGridMode(mode: LauncherGridMode) {
        prefs.gridMode = mode
        _state.update { it.copy(gridMode = mode) }
    }

    fun focusBot(botId: String) {
        prefs.focusedBotId = botId
        _state.update { it.copy(focusedBotId = botId) }
    }

    /** Pins or unpins a bot; the prefs keep at most 9 pins, and the state reads them back. */
    fun togglePinBot(botId: String) {
        val pins = _state.value.pinnedBotIds
        prefs.pinnedBotIds = if (botId in pins) pins - botId else pins + botId
        _state.update { it.copy(pinnedBotIds = prefs.pinnedBotIds) }
    }

    fun setDemoSquad(enabled: Boolean) {
        _state.update { it.copy(demoSquadActive = enabled) }
    }

    fun updateServerUrl(url: String) {
        prefs.serverUrl = url
        _state.update { it.copy(serverUrl = prefs.serverUrl) }
    }

    fun refreshAccountPairing() {
    }

    companion object {
        @Volatile private var instance: PhoneTerminalEngine? = null

        fun get(context: Context): PhoneTerminalEngine =
            instance ?: synchronized(this) {
                instance ?: PhoneTerminalEngine(context).also { instance = it }
            }
    }
}
