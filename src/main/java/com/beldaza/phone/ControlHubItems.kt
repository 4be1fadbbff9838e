/*
 * The control hub's list items: theme and grid-mode pickers, the demo-squad switch, a divider, one
 * row per bot (focus and pin), the standby / wizard / refresh entries, the activity rows and the
 * empty-activity hint, plus the app cell's tap (open the app) and long-press (run it in the
 * background virtual display) actions. Every change goes out through the callbacks.
 */
package com.beldaza.phone

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.face.BotAvatarShapes
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import com.beldaza.phone.setup.OnboardingSnapshot
import com.beldaza.phone.setup.OnboardingStateMachine
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Draws a titled row of pill chips from label and selected pairs. A tap reports the chip's
 * position in the list, not its label, so callers must map the index back through the same list
 * they built the chips from. A selected chip gets the sheetCard fill and an ink border; the others
 * get sheetBg and pillBorder.
 */
@Composable
private fun HubChips(title: String, palette: ThemeChromePalette, chips: List<Pair<String, Boolean>>, onPick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The index is the chip's place in chips, so with three chips a tap on the last one
            // calls onPick(2).
            chips.forEachIndexed { index, (label, selected) ->
                Surface(
                    modifier = Modifier.clickable { onPick(index) },
                    shape = RoundedCornerShape(999.dp),
                    color = if (selected) palette.sheetCard else palette.sheetBg,
                    border = BorderStroke(1.dp, if (selected) palette.ink else palette.pillBorder),
                ) { ChipLabel(palette, label).Content() }
            }
        }
    }
}

@Composable
fun themePickerItem(palette: ThemeChromePalette, ui: TerminalUiState, onSelectTheme: (FaceSurfaceTheme) -> Unit) {
    // The chips follow the declaration order of FaceSurfaceTheme.entries, and the same list turns
    // the tapped index back into a theme, so reordering the enum reorders the chips without
    // breaking the mapping.
    val themes = FaceSurfaceTheme.entries
    HubChips("主题", palette, themes.map { it.label to (it == ui.faceTheme) }) { onSelectTheme(themes[it]) }
}

@Composable
fun gridModeItem(palette: ThemeChromePalette, ui: TerminalUiState, onSelectGridMode: (LauncherGridMode) -> Unit) {
    val modes = LauncherGridMode.entries
    // getValue below throws for a mode that has no label here, so each new LauncherGridMode entry
    // needs a label in this map.
    val labels = mapOf(
        LauncherGridMode.AUTO to "自动",
        LauncherGridMode.GRID_2X2 to "2×2",
        LauncherGridMode.GRID_3X3 to "3×3",
        LauncherGridMode.SINGLE to "单屏",
    )
    HubChips("宫格", palette, modes.map { labels.getValue(it) to (it == ui.gridMode) }) { onSelectGridMode(modes[it]) }
}

@Composable
fun demoSquadItem(palette: ThemeChromePalette, ui: TerminalUiState, onToggleDemoSquad: (Boolean) -> Unit) {
    // The switch only shows ui.demoSquadActive and reports the requested value; it flips on screen
    // once the callback has changed the state.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("演示小队", modifier = Modifier.weight(1f), color = palette.ink, fontSize = 13.sp)
        Switch(checked = ui.demoSquadActive, onCheckedChange = onToggleDemoSquad)
    }
}

@Composable
fun sectionDividerItem(palette: ThemeChromePalette) {
    Box(Modifier.fillMaxWidth().height(1.dp).background(palette.pillBorder))
}

@Composable
fun botItem(
    bot: PhoneBotItem,
    palette: ThemeChromePalette,
    ui: TerminalUiState,
    onFocusBot: (String) -> Unit,
    onTogglePinBot: (String) -> Unit,
) {
    // darkSurface is the inverse of palette.isLight, which chromePaletteFor sets to true only for
    // CERAMIC, so every other theme resolves the avatar for a dark surface.
    val look = BotAvatarShapes.resolveBotLook(bot.rawColor, bot.id, bot.isMain, darkSurface = !palette.isLight)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the tappable name area all the width left of the pin label, so a tap
        // anywhere there focuses the bot.
        Box(Modifier.weight(1f).clickable { onFocusBot(bot.id) }) {
            BotNameRow(bot.id == ui.focusedBotId, look, bot, palette).Content()
        }
        // The label follows the current pin state: an id already in pinnedBotIds shows the unpin
        // text, and a tap on it removes the pin.
        Text(
            if (bot.id in ui.pinnedBotIds) "取消置顶" else "置顶",
            modifier = Modifier.clickable { onTogglePinBot(bot.id) }.padding(horizontal = 8.dp, vertical = 6.dp),
            color = palette.inkMuted,
            fontSize = 12.sp,
        )
    }
}

@Composable
fun standbyItem(
    onOpenStandbyClock: () -> Unit,
    palette: ThemeChromePalette,
    snapshot: OnboardingSnapshot,
    onOpenWizard: () -> Unit,
    onRefresh: () -> Unit,
) {
    // readinessScore yields a ready count and a total, and the wizard card shows them as
    // ready/total, for example 3 of 7 as "3/7".
    val (ready, total) = OnboardingStateMachine.readinessScore(snapshot)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each entry pairs a label with its callback, so all three cards share one layout, and the
        // whole card width is clickable.
        listOf(
            "待机时钟" to onOpenStandbyClock,
            "设置向导 · $ready/$total" to onOpenWizard,
            "刷新" to onRefresh,
        ).forEach { (label, action) ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = action),
                shape = RoundedCornerShape(14.dp),
                color = palette.sheetCard,
                border = BorderStroke(1.dp, palette.pillBorder),
            ) {
                Text(label, modifier = Modifier.padding(14.dp), color = palette.ink, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun activityEmptyHint(palette: ThemeChromePalette) {
    Text("还没有动态", modifier = Modifier.padding(vertical = 24.dp), color = palette.inkMuted, fontSize = 12.5.sp)
}

@Composable
fun ControlHubRecordContent(format: SimpleDateFormat, record: BotActivityRecord, palette: ThemeChromePalette) {
    // The caller passes the date format in, so many rows can share one instance.
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(record.title, modifier = Modifier.weight(1f), color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // timestampMs is read as epoch milliseconds by Date and shown in the caller's format
            // beside the title.
            Text(format.format(Date(record.timestampMs)), color = palette.inkMuted, fontSize = 11.sp)
        }
        // A blank detail drops both the spacer and the detail text, so the row holds only the
        // title line.
        if (record.detail.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(record.detail, color = palette.inkMuted, fontSize = 11.5.sp, maxLines = 2)
        }
    }
}

/** Tap on an app cell: starts the app through its launch intent, if it has one. */
class ControlHubOpenAppAction(
    private val context: Context,
    private val app: LauncherAppEntry,
    private val scope: LazyGridItemScope,
) : () -> Unit {
    override fun invoke() {
        // getLaunchIntentForPackage returns null for a package with no launcher activity, and in
        // that case the tap does nothing.
        val intent = context.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity; without it,
        // startActivity from such a context throws.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Long press on an app cell: hands the app to the background virtual display. */
class ControlHubLaunchAction(
    private val onLaunchAppInVirtualDisplay: (String, String) -> Unit,
    private val app: LauncherAppEntry,
) : () -> Unit {
    /**
     * The package name goes first and the label second, which matches the order MainActivity's
     * callback passes to shell.launchAppInVirtualDisplay.
     */
    override fun invoke() = onLaunchAppInVirtualDisplay(app.packageName, app.label)
}
