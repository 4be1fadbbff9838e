/*
 * Draws the voice dictation strip shown while the user speaks to a bot, driven entirely by one
 * VoiceDictationState snapshot. The cancelling flag restyles the whole strip: danger-colored fill,
 * no border and white text. The active flag, when not cancelling, adds the level bars. The
 * remaining fields decide which single message appears below them.
 */
package com.beldaza.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.voice.VoiceDictationState

// The live voice whisper strip: a pill-shaped bar that shows a level meter
// and the current dictation text.
@Composable
private fun LiveVoiceWhisperStrip(
    voice: VoiceDictationState,
    targetBotName: String,
    palette: ThemeChromePalette,
    modifier: Modifier = Modifier,
) {
    // Cancelling overrides the palette colors so the cancel state stands out from normal
    // listening.
    val containerColor =
        if (voice.cancelling) accentDanger.copy(alpha = 0.9f) else palette.pillBg
    val borderStroke = BorderStroke(
        1.dp,
        if (voice.cancelling) Color.Transparent else palette.pillBorder,
    )
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = containerColor,
        border = borderStroke,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The meter is hidden while cancelling, leaving only the cancel message in the strip.
            if (voice.active && !voice.cancelling) {
                Row(
                    modifier = Modifier.height(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Eleven multipliers, symmetric and peaking in the middle, give the row of
                    // bars a centered hump shape for any level.
                    val multipliers = floatArrayOf(0.35f, 0.55f, 0.78f, 0.92f, 1f, 0.88f, 1f, 0.92f, 0.78f, 0.55f, 0.35f)
                    for (index in multipliers.indices) {
                        val multiplier = multipliers[index]
                        // Even indexes get an extra 0.85 scale so neighbouring bars differ in
                        // height. For example, level 0.5 at index 4 (multiplier 1) gives 0.5 × 1 ×
                        // 0.85 = 0.425.
                        val base = voice.level * multiplier * (if (index % 2 == 0) 0.85f else 1f)
                        // The 0.22 offset keeps bars visible in silence: level 0 gives 0.22, which
                        // is 4.4dp of the 20dp maximum. Continuing the example above, 0.425 + 0.22
                        // = 0.645, or about 12.9dp. Level 1 at index 5 gives 0.88 + 0.22 = 1.10,
                        // which is clamped to 1, the full 20dp.
                        val barHeight = (base + 0.22f).coerceIn(0.18f, 1f)
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height((20.dp * barHeight))
                                .clip(RoundedCornerShape(999.dp))
                                .background(palette.ink.copy(alpha = 0.85f)),
                        )
                    }
                }
            }
            Text(
                text = when {
                    voice.cancelling -> "松手取消本次语音"
                    !voice.error.isNullOrBlank() -> voice.error
                    voice.interimText.isNotBlank() -> voice.interimText
                    voice.committing -> "正在整理最后一字…"
                    else -> "正在听你对 $targetBotName 说…"
                },
                color = if (voice.cancelling) Color.White else palette.ink,
                fontSize = 13.5.sp,
                fontWeight = if (voice.interimText.isNotBlank()) FontWeight.Medium else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
