/*
 * Shows the centered "我来接管" label text in medium weight, using the palette's main ink color and
 * vertical padding only.
 */
package com.beldaza.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SingleBotHeroStageTakeOverLabel(palette: ThemeChromePalette) {
    Text(
        text = "我来接管",
        modifier = Modifier.padding(vertical = 8.dp),
        color = palette.ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
