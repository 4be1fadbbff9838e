/*
 * Renders a chip's text in the theme's muted ink at 12 sp, padded 11 dp sideways and 7 dp
 * vertically. The string is shown exactly as passed.
 */
package com.beldaza.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChipLabel(
    private val palette: ThemeChromePalette,
    private val chip: String,
) {
    @Composable
    fun Content() {
        Text(
            text = chip,
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
            color = palette.inkMuted,
            fontSize = 12.sp,
        )
    }
}
