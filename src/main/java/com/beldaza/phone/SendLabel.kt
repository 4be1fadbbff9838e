/*
 * Labels the send button: an ellipsis replaces the text while busy, and the colour shows whether
 * sending is allowed.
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

class SendLabel(
    private val busy: Boolean,
    private val canSend: Boolean,
    private val palette: ThemeChromePalette,
) {
    @Composable
    fun Content() {
        // busy picks the text and canSend picks the colour, independently of each other: white
        // only when canSend is true, muted ink otherwise.
        Text(
            text = if (busy) "…" else "发送",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (canSend) Color.White else palette.inkMuted,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
