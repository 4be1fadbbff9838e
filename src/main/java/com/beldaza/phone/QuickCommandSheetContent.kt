/*
 * Shows the quick-command overlay, reading the target bot, the draft text and the sheet's
 * visibility from shared MutableState and writing the user's changes back into them. When no bot
 * has been picked explicitly, the focused bot is the target, and that same fallback drives both
 * voice-hold completion and dispatch. Dispatch focuses the target bot, sends the text, then clears
 * the draft and closes the sheet, in that order.
 */
package com.beldaza.phone

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class QuickCommandSheetContent(
    private val orderedBots: List<PhoneBotItem>,
    private val focusedBot: PhoneBotItem,
    private val ui: TerminalUiState,
    private val palette: ThemeChromePalette,
    private val onHasMicPermission: () -> Boolean,
    private val onRequestMicPermission: () -> Unit,
    private val onStartVoiceHold: () -> Unit,
    private val onFinishVoiceHold: (String, Boolean, Boolean) -> Unit,
    private val onFocusBot: (String) -> Unit,
    private val onDispatchCommand: (String, String) -> Unit,
    private val commandTargetBotId: MutableState<String?>,
    private val commandDraft: MutableState<String>,
    private val showCommandSheet: MutableState<Boolean>
) {
    // Content of the quick-command AnimatedVisibility; the scope itself is not used.
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // A null commandTargetBotId means no explicit pick, so with a focused bot whose id is "a",
        // both voice and typed commands go to "a". The voice-hold end passes the overlay's Boolean
        // second and always false third, and it reads the target at release time, so a bot picked
        // during the hold is the one used.
        QuickCommandOverlay(
          bots = orderedBots,
          selectedBotId = commandTargetBotId.value ?: focusedBot.id,
          draft = commandDraft.value,
          busy = ui.dispatchBusy,
          voice = ui.voiceState,
          palette = palette,
          onSelectBot = { commandTargetBotId.value = it },
          onDraftChange = { commandDraft.value = it },
          onHasMicPermission = onHasMicPermission,
          onRequestMicPermission = onRequestMicPermission,
          onStartVoiceHold = onStartVoiceHold,
          onFinishVoiceHoldToDraft = {
              onFinishVoiceHold(commandTargetBotId.value ?: focusedBot.id, it, false)
          },
          onSend = { text ->
              val theBotId = commandTargetBotId.value ?: focusedBot.id
              onFocusBot(theBotId)
              onDispatchCommand(theBotId, text)
              commandDraft.value = ""
              showCommandSheet.value = false
          },
          onDismiss = { showCommandSheet.value = false }
        )
    }
}
