/*
 * Draws one bot entry as a row: a small round marker, then the bot's name, centred vertically 6 dp
 * apart. The selected flag alone picks every colour and the name's weight.
 */
package com.beldaza.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.face.ResolvedBotLook

/**
 * All inputs arrive through the constructor and nothing is remembered, so callers rebuild the row
 * when the selection changes.
 */
class BotNameRow(
    private val selected: Boolean,
    private val look: ResolvedBotLook,
    private val bot: PhoneBotItem,
    private val palette: ThemeChromePalette,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Small round marker in the bot's colours
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (selected) look.eyeColor else look.bodyColor),
            )
            // When selected, the name uses eyeColor and SemiBold to match the marker. When not, it
            // uses the theme's ink and Normal weight, while the marker keeps the bot's bodyColor.
            Text(
                text = bot.name,
                color = if (selected) look.eyeColor else palette.ink,
                fontSize = 12.5.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
