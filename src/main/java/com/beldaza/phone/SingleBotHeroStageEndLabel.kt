/*
 * Shows the "结束" label text in the palette's muted ink color, padded on all sides.
 */
package com.beldaza.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SingleBotHeroStageEndLabel(palette: ThemeChromePalette) {
    Text(
        text = "结束",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = palette.inkMuted,
        fontSize = 12.sp,
    )
}
