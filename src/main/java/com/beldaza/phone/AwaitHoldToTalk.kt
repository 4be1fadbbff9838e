/*
 * Runs one press-and-hold voice gesture: on touch it checks microphone permission, starts
 * recording with a haptic tick, waits for release, then finishes into a draft.
 */
package com.beldaza.phone

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.gestures.awaitFirstDown

internal suspend fun AwaitPointerEventScope.awaitHoldToTalk(
    onHasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    haptic: HapticFeedback,
    onStartVoiceHold: () -> Unit,
    onFinishVoiceHoldToDraft: (Boolean) -> Unit,
) {
    // requireUnconsumed = false lets the hold start even if another handler already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!onHasMicPermission()) {
        onRequestMicPermission()
        // Without permission, neither the start nor the finish callback runs.
        return
    }

    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onStartVoiceHold()

    // Keep recording until the tracked pointer is released
    while (true) {
        val event = awaitPointerEvent()
        // Falls back to any pointer if the original id is gone. An event with no changes ends the
        // hold.
        val tracked = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull()
        if (tracked == null || !tracked.pressed) break
    }

    onFinishVoiceHoldToDraft(false)
}
