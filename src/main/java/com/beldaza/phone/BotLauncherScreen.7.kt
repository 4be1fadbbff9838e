/*
 * Shows the control hub as a bottom sheet over a dimmed backdrop, with three tabs chosen by
 * activeTab. The caller owns the tab, theme, grid mode and bot state and receives every change
 * through the callbacks. The sheet itself keeps only the installed-app list and its icons. Those
 * load lazily the first time the apps tab is shown, and then stay for as long as the overlay
 * remains composed.
 */
package com.beldaza.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import com.beldaza.phone.setup.OnboardingSnapshot
import java.text.SimpleDateFormat
import java.util.Locale

// Control hub overlay: loads the installed apps and their icons when the apps tab
// is shown, then lays out the scrim, the bottom sheet, the tab row and the tab body.
@Composable
private fun ControlHubOverlay(
    ui: TerminalUiState,
    bots: List<PhoneBotItem>,
    snapshot: OnboardingSnapshot,
    activeTab: HubTab,
    palette: ThemeChromePalette,
    isSquare: Boolean,
    onSelectTab: (HubTab) -> Unit,
    onSelectTheme: (FaceSurfaceTheme) -> Unit,
    onSelectGridMode: (LauncherGridMode) -> Unit,
    onFocusBot: (String) -> Unit,
    onTogglePinBot: (String) -> Unit,
    onToggleDemoSquad: (Enabled: Boolean) -> Unit,
    onOpenStandbyClock: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenWizard: () -> Unit,
    onRefresh: () -> Unit,
    onLaunchAppInVirtualDisplay: (packageName: String, label: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered without keys, so the list survives recomposition and tab switches but starts
    // empty again whenever the overlay leaves composition and returns.
    val apps = remember { mutableStateOf(emptyList<LauncherAppEntry>()) }
    // Keyed by package name. Apps outside the preloaded slice, or whose icon load returned null,
    // have no entry here.
    val icons = remember { mutableStateOf(emptyMap<String, ImageBitmap>()) }

    // Keyed on activeTab, so any running load is cancelled and the block restarts every time the
    // user changes tab.
    LaunchedEffect(activeTab) {
        if (activeTab != HubTab.APPS) return@LaunchedEffect
        // Skips reloading once a list exists. If loadApps returns an empty list, the load runs
        // again on the next visit to the apps tab.
        if (apps.value.isNotEmpty()) return@LaunchedEffect
        val loaded = InstalledAppsRepository.loadApps(ctx)
        // Published before icons are fetched, so the grid shows app entries first and their icons
        // appear later in one step.
        apps.value = loaded
        // Only the first 40 apps get their icons preloaded.
        val iconMap = mutableMapOf<String, ImageBitmap>()
        loaded.take(40).forEach { e ->
            InstalledAppsRepository.loadIcon(ctx, e.packageName)?.let { iconMap[e.packageName] = it }
        }
        // Assigned once after the loop, so none of the preloaded icons shows until all of them
        // have been fetched.
        icons.value = iconMap
    }

    // The scrim covers the whole screen at 48% black, and a tap on it calls onDismiss.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.48f))
                .clickable(onClick = onDismiss),
    ) {
        val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        // The sheet is taller on square screens. With a 1000 px tall area it is 860 px when
        // isSquare is true and 760 px otherwise, measured before navigation bar padding.
        Surface(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(if (isSquare) 0.86f else 0.76f)
                    .navigationBarsPadding()
                    .clickable(enabled = false, onClick = {}),
            shape = sheetShape,
            color = palette.sheetBg,
            border = BorderStroke(1.dp, palette.pillBorder),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 18.dp, vertical = 12.dp),
            ) {
                // This 38 by 4 dp pill is a drag-handle look-alike. It has no gesture handling and
                // only dismisses on tap.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .width(38.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(palette.ink.copy(alpha = 0.22f))
                            .clickable(onClick = onDismiss),
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Pills follow the declaration order of HubTab, so reordering the enum
                        // reorders the tabs.
                        HubTab.entries.forEach { t ->
                            val selected = t == activeTab
                            Surface(
                                modifier = Modifier.clickable { onSelectTab(t) },
                                shape = RoundedCornerShape(999.dp),
                                color =
                                    if (selected) {
                                        // The selected pill inverts against the palette:
                                        // near-black on light themes and white on dark ones. Its
                                        // border turns transparent so it reads as a solid chip.
                                        if (palette.isLight) Color(0xFF0C0F16) else Color.White
                                    } else {
                                        palette.sheetCard
                                    },
                                border = BorderStroke(1.dp, if (selected) Color.Transparent else palette.pillBorder),
                            ) {
                                hubTabLabel(t, selected, palette)
                            }
                        }
                    }
                    // This text is a settings shortcut on the right end of the row. SpaceBetween
                    // pushes it away from the tab pills.
                    Text(
                        "设置",
                        modifier =
                            Modifier
                                .clickable(onClick = onOpenSettings)
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = palette.inkMuted,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Branches over every HubTab entry, so adding an entry to the enum needs a new
                // branch here as well as the pill it gets automatically.
                when (activeTab) {
                    HubTab.LOOK -> {
                        // weight(1f) lets each tab body fill the height left in the Column below
                        // the header, keeping scrolling inside the sheet.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            contentPadding = PaddingValues(bottom = 12.dp),
                        ) {
                            item {
                                themePickerItem(palette, ui, onSelectTheme)
                            }
                            item {
                                gridModeItem(palette, ui, onSelectGridMode)
                            }
                            item {
                                demoSquadItem(palette, ui, onToggleDemoSquad)
                            }
                            item {
                                sectionDividerItem(palette)
                            }
                            // Bot ids serve as lazy-list keys, and Compose rejects duplicate keys,
                            // so ids must be unique within bots.
                            items(bots, key = { it.id }) { bot ->
                                botItem(bot, palette, ui, onFocusBot, onTogglePinBot)
                            }
                            item {
                                // The standby entry always comes last, after every bot row. It
                                // carries the clock, wizard and refresh actions along with the
                                // onboarding snapshot.
                                standbyItem(onOpenStandbyClock, palette, snapshot, onOpenWizard, onRefresh)
                            }
                        }
                    }
                    HubTab.APPS -> {
                        // This hint line above the grid is fixed text. It is shown even while the
                        // app list is still empty.
                        Text(
                            "点按正常打开 · 长按交给 Beldaza 在后台虚拟屏运行",
                            color = palette.inkMuted,
                            fontSize = 11.5.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        // Square screens get four columns and other screens five, with fixed 12 dp
                        // row gaps and 8 dp column gaps.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(if (isSquare) 4 else 5),
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Package names are the keys, so the loaded list must not repeat a
                            // package. Each cell receives the icons state itself and reads the
                            // latest map when the icons arrive.
                            items(apps.value, key = { it.packageName }) { app ->
                                appGridItem(app, onLaunchAppInVirtualDisplay, ctx, palette, icons)
                            }
                        }
                    }
                    HubTab.ACTIVITY -> {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // When there are no recent activities, the list holds a single hint
                            // item instead of rows.
                            if (ui.recentActivities.isEmpty()) {
                                item {
                                    activityEmptyHint(palette)
                                }
                            } else {
                                // One 24-hour hour:minute formatter in the default locale is built
                                // here and shared by every row in this pass. For example, 2:05 pm
                                // renders as 14:05.
                                val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                                items(ui.recentActivities, key = { it.id }) { record ->
                                    activityRecordRow(record, palette, fmt)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
