/*
 * Shows up to count bot tiles in a fixed-column grid that fills the screen inside padding for the
 * system bars, with each tap or long press passed back with its item. Items are taken in list
 * order and laid out left to right, top to bottom. A short grid (fewer rows than columns) sizes
 * its rows to square-ish tiles and is centred vertically, while a taller grid stretches its rows
 * to share the height.
 */
package com.beldaza.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldaza.phone.face.FaceSurfaceTheme

// Lays out the bot tiles of a multi-bot grid in rows and columns inside a padded, full-size box.
@Composable
internal fun MultiBotGridStage(
  columns: Int,
  count: Int,
  items: List<PhoneBotItem>,
  theme: FaceSurfaceTheme,
  palette: ThemeChromePalette,
  compact: Boolean,
  onItemClick: (PhoneBotItem) -> Unit,
  onItemLongClick: (PhoneBotItem) -> Unit,
) {
  // Cached until items or count change; if count is larger than the list, every item is shown.
  val visibleItems = remember(items, count) { items.take(count) }
  val gap = if (columns == 3) 8.dp else 12.dp
  // Rounds up so a partial last row still gets a row, e.g. 5 items in 2 columns gives (5 + 1) / 2
  // = 3 rows.
  val rows = (visibleItems.size + columns - 1) / columns
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(palette.surfaceBg)
      .statusBarsPadding()
      .navigationBarsPadding()
      .padding(
        start = if (compact) 12.dp else 16.dp,
        end = if (compact) 12.dp else 16.dp,
        top = if (compact) 48.dp else 60.dp,
        bottom = if (compact) 74.dp else 92.dp,
      ),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier.fillMaxSize(),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.spacedBy(gap, Alignment.CenterVertically),
    ) {
      // Rows share the height only when rows >= columns; with 2 items in 2 columns there is 1 row,
      // so the row keeps its own height and the Column centres it.
      repeat(rows) { row ->
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = rows >= columns),
          horizontalArrangement = Arrangement.spacedBy(gap),
          verticalAlignment = Alignment.Top,
        ) {
          repeat(columns) { col ->
            val item = visibleItems.getOrNull(row * columns + col)
            // The empty slot takes the same weight as a tile, so the tiles in a short last row
            // stay as wide as those in full rows.
            if (item == null) {
              Spacer(modifier = Modifier.weight(1f))
            } else {
              // Flat index in reading order, e.g. row 1, col 0 with 3 columns gives index 3, so
              // the tile is labelled position 4.
              val actualIndex = row * columns + col
              val isDense = columns == 3 || compact
              BotGridTile(
                item = item,
                dense = isDense,
                palette = palette,
                position = actualIndex + 1,
                modifier = Modifier
                  .weight(1f)
                  .fillMaxHeight()
                  .then(if (rows < columns) Modifier.aspectRatio(if (columns == 2) 0.92f else 0.85f) else Modifier),
                onTap = { onItemClick(item) },
                onLongPress = { onItemLongClick(item) },
              )
            }
          }
        }
      }
    }
  }
}
