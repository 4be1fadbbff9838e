/*
 * Draws a hub tab's label text, styled by whether the tab is selected and by the palette's light
 * flag.
 */
package com.beldaza.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ControlHubTabLabel(
    private val tab: HubTab,
    private val selected: Boolean,
    private val palette: ThemeChromePalette
) {
    @Composable
    operator fun invoke() {
        Text(
          text = tab.label,
          color = when {
            // Selected labels are white on light palettes and a fixed near-black otherwise. Only
            // unselected labels take the palette's muted ink, and only selected ones are semibold.
            selected && palette.isLight -> Color.White
            selected -> Color(0xFF0C0F16)
            else -> palette.inkMuted
          },
          fontSize = 12.sp,
          fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }
}
