/*
 * Shows the hold-to-talk button's label, choosing both its text and its colour from whether
 * dictation is active.
 */
package com.beldaza.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class VoiceStateLabel(
    private val voice: com.beldaza.phone.voice.VoiceDictationState,
    private val palette: ThemeChromePalette,
) {
    @androidx.compose.runtime.Composable
    fun Content() {
        // Text and colour switch together on voice.active: white while active, the theme's ink
        // otherwise.
        Text(
            text = if (voice.active) "松手" else "按住说",
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = if (voice.active) Color.White else palette.ink,
            fontSize = 12.sp,
        )
    }
}
