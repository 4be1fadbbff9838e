/*
 * Draws one input row with a draft text field, a hold-to-dictate mic button and a send button. The
 * caller owns the typed draft through draft and onDraftChange. While dictation is active, the
 * interim transcript is shown after the draft but never written back into it. Sending, from the
 * keyboard action or the send button, always passes only the typed draft, and only when it is not
 * blank and busy is false.
 */
package com.beldaza.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.voice.VoiceDictationState

@Composable
private fun QuickCommandOverlay(
    voice: VoiceDictationState,
    palette: ThemeChromePalette,
    selectedBotId: String,
    onHasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    haptic: HapticFeedback,
    onStartVoiceHold: () -> Unit,
    onFinishVoiceHoldToDraft: (Boolean) -> Unit,
    draft: String,
    busy: Boolean,
    onSend: (String) -> Unit,
    onDraftChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While dictating, show the interim transcript after the typed draft.
        val renderedDraft = if (voice.active && voice.interimText.isNotBlank()) {
            // For example, draft "call mom" and interim "tomorrow" render as "call mom tomorrow",
            // while a blank draft shows only the interim text.
            if (draft.isBlank()) voice.interimText else "$draft ${voice.interimText}"
        } else {
            draft
        }

        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint is drawn under the field only when nothing would be rendered, so a draft of
            // spaces hides it even though sending stays disabled.
            if (renderedDraft.isEmpty()) {
                Text(
                    text = if (voice.active) "正在听你说话…" else "告诉它要办什么事…",
                    color = palette.inkMuted,
                    fontSize = 14.sp,
                )
            }
            // Edits are dropped while voice is active, because the shown value includes interim
            // text that does not belong in the caller's draft.
            BasicTextField(
                value = renderedDraft,
                onValueChange = { if (!voice.active) onDraftChange(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
                cursorBrush = SolidColor(BeldazaBlue),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    if (draft.isNotBlank() && !busy) onSend(draft)
                }),
                maxLines = 3,
            )
        }

        // Keying on selectedBotId restarts the gesture detector when the selected bot changes, so
        // the press handler uses the current callbacks.
        Surface(
            modifier = Modifier.pointerInput(selectedBotId) {
                // Hold to dictate; releasing finishes the dictation into the draft.
                detectTapGestures(
                    onPress = {
                        if (!onHasMicPermission()) {
                            // Without permission the press only asks for it and starts no
                            // dictation, so the user has to press again after granting it.
                            onRequestMicPermission()
                        } else {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onStartVoiceHold()
                            // tryAwaitRelease suspends until the finger lifts, returning true for
                            // a normal release and false if the gesture was cancelled, so its
                            // negation is the finish callback's cancel flag.
                            onFinishVoiceHoldToDraft(!tryAwaitRelease())
                        }
                    },
                )
            },
            shape = RoundedCornerShape(12.dp),
            color = if (voice.active) BeldazaBlue else palette.pillBg,
            content = { VoiceStateLabel(voice, palette).Content() },
        )

        // The same rule as the keyboard send action, so both paths refuse a blank draft or a send
        // while busy.
        val canSend = draft.isNotBlank() && !busy
        Surface(
            modifier = Modifier.clickable(enabled = canSend) { onSend(draft) },
            shape = RoundedCornerShape(12.dp),
            color = if (canSend) BeldazaBlue else palette.pillBg,
            content = { SendLabel(busy, canSend, palette).Content() },
        )
    }
}
