/*
 * Draws one row of a lazy activity list as a full-width rounded card with a thin border in palette
 * colours. ControlHubRecordContent fills the card, using the date format shared by every row.
 */
package com.beldaza.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

class ControlHubRecordItem(
    private val items: List<BotActivityRecord>,
    private val palette: ThemeChromePalette,
    private val format: SimpleDateFormat
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = palette.sheetCard,
            border = BorderStroke(1.dp, palette.pillBorder)
        ) {
            ControlHubRecordContent(
                format = format,
                record = record,
                palette = palette
            )
        }
    }
}
