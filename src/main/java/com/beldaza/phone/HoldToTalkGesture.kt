/*
 * Installs hold-to-talk on a pointer input scope by repeating awaitHoldToTalk for every gesture.
 */
package com.beldaza.phone

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.holdToTalkGesture(
    onHasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    haptic: HapticFeedback,
    onStartVoiceHold: () -> Unit,
    onFinishVoiceHoldToDraft: (Boolean) -> Unit,
) {
    // awaitEachGesture waits for all pointers to lift before the next round, so a press that only
    // triggered a permission request cannot retrigger until it is released.
    awaitEachGesture {
        awaitHoldToTalk(
            onHasMicPermission = onHasMicPermission,
            onRequestMicPermission = onRequestMicPermission,
            haptic = haptic,
            onStartVoiceHold = onStartVoiceHold,
            onFinishVoiceHoldToDraft = onFinishVoiceHoldToDraft,
        )
    }
}
