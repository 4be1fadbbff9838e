/*
 * Draws one cell of a lazy grid of launcher apps, chosen by index from items. A tap runs a
 * remembered ControlHubOpenAppAction and a long press runs a remembered ControlHubLaunchAction,
 * both built around that entry. The icon comes from the shared icons state, a map keyed by package
 * name that can be filled in later. Until an entry is present, the cell shows a letter
 * placeholder.
 */
package com.beldaza.phone

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ControlHubAppItem(
    private val items: List<LauncherAppEntry>,
    private val onLaunchAppInVirtualDisplay: (String, String) -> Unit,
    private val context: Context,
    private val palette: ThemeChromePalette,
    private val icons: MutableState<Map<String, ImageBitmap>>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items; the grid supplies it from its own item count.
        val app = items[index]
        // Keyed on the callback and the entry, so recompositions hand combinedClickable the same
        // action instance until one of them changes.
        val launchApp = remember(onLaunchAppInVirtualDisplay, app) {
            ControlHubLaunchAction(onLaunchAppInVirtualDisplay, app)
        }
        // Also keyed on the grid scope, so a new scope rebuilds the open-app action.
        val openApp = remember(context, app, scope) {
            ControlHubOpenAppAction(context, app, scope)
        }
        // Clip comes before combinedClickable so the press ripple stays inside the rounded shape.
        // Padding comes after it, so the padded area still responds to touches.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .combinedClickable(
                    onClick = openApp,
                    onLongClick = launchApp
                )
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(palette.sheetCard),
                contentAlignment = Alignment.Center
            ) {
                // Reading icons.value subscribes this cell to the state. Assigning a new map that
                // contains this package recomposes the cell and swaps the letter for the image.
                val icon = icons.value[app.packageName]
                // If the label is empty, take(1) yields an empty string and the box shows only its
                // background.
                if (icon != null) {
                    Image(
                        bitmap = icon,
                        contentDescription = app.label,
                        modifier = Modifier.size(34.dp)
                    )
                } else {
                    // No icon loaded yet: show the label's first letter instead
                    Text(
                        text = app.label.take(1),
                        color = palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // One line with an ellipsis keeps every cell the same height, whatever the label
            // length.
            Text(
                text = app.label,
                color = palette.ink,
                fontSize = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
