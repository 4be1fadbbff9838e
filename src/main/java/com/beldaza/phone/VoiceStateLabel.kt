/*
 * Shows the hold-to-talk button's label, choosing both its text and its colour from whether
 * dictation is active.
 */
package com.beldaza.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.voice.VoiceDictationState

class VoiceStateLabel(
    private val voice: VoiceDictationState,
    private val palette: ThemeChromePalette,
) {
    @Composable
    fun Content() {
        // Text and colour switch together on voice.active: white while active, the theme's ink
        // otherwise.
        Text(
            text = if (voice.active) "松手" else "按住说",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = if (voice.active) Color.White else palette.ink,
            fontSize = 12.sp,
        )
    }
}
