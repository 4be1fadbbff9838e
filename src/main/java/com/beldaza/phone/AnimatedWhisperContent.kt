/*
 * Shows LiveVoiceWhisperStrip for the focused bot's name with 12 dp of bottom padding. Because it
 * extends AnimatedVisibilityScope, it can only be called inside an AnimatedVisibility content
 * block.
 */
package com.beldaza.phone

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldaza.phone.voice.VoiceDictationState

/** Live whisper strip shown inside AnimatedVisibility. */
@Composable
private fun AnimatedVisibilityScope.AnimatedWhisperContent(
    voice: VoiceDictationState,
    focusedBot: PhoneBotItem,
    palette: ThemeChromePalette,
) {
    LiveVoiceWhisperStrip(
        voice,
        focusedBot.name,
        palette,
        Modifier.padding(bottom = 12.dp),
    )
}
