/*
 * Renders the onboarding wizard screen. One composable keeps the dialog flags and a server-URL
 * draft, works out a busy flag from the assist state and the wireless-setup phase, and passes
 * these to OnboardingWizardContent together with the caller's step and callbacks. When their flags
 * are set, three dialogs are drawn above that content: help for restricted settings, manual entry
 * of a six-digit wireless pairing code, and editing of the server address. In this file the flags
 * change only through the setter lambdas given to the content and through the dialogs' own
 * buttons. AccountPairingBody draws the account-binding card in a compact or full layout, using
 * the pairing code, QR URL, busy flag and error held in the UI state.
 */
package com.beldaza.phone

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.setup.OnboardingGuideStep
import com.beldaza.phone.setup.WirelessSetupPhase
import kotlinx.coroutines.launch

/**
 * The wizard's step and UI state come from the caller, and every action goes out through a
 * callback. This function keeps only dialog visibility, the server-URL draft and the typed pairing
 * code.
 */
@Composable
fun OnboardingWizardScreen(
    ui: TerminalUiState,
    step: OnboardingGuideStep,
    onUpdateServerUrl: (String) -> Unit,
    onRefreshAccountPairing: () -> Unit,
    onOpenWifiSettings: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
    onOpenAppInfoForRestricted: () -> Unit,
    onStartAutoConfigure: () -> Unit,
    onOpenWirelessManual: () -> Unit,
    onRequestDefaultDialer: () -> Unit,
    onRequestDefaultLauncher: () -> Unit,
    onSkipWizard: () -> Unit,
    onFinishWizard: () -> Unit,
) {
    // The context is captured once here. The pairing-code submit uses it, and it is also passed
    // down to the content.
    val context = LocalContext.current
    // This scope belongs to this composable. A pairing submission launched from it is cancelled if
    // the wizard leaves composition.
    val scope = rememberCoroutineScope()

    val wireless = ui.wirelessState
    val assist = ui.assistState

    // These flags use remember, not rememberSaveable. They survive recomposition, but an activity
    // recreation resets them, and any open dialog closes.
    val showRestrictedHelpState = remember { mutableStateOf(false) }
    var showRestrictedHelp by showRestrictedHelpState
    val showManualCodeDialogState = remember { mutableStateOf(false) }
    var showManualCodeDialog by showManualCodeDialogState
    val showServerDialogState = remember { mutableStateOf(false) }
    var showServerDialog by showServerDialogState
    // The draft is keyed on ui.serverUrl, so a change to the stored address resets it. Otherwise
    // edits persist, even after Cancel, and reopening the dialog shows the last text typed.
    val draftServerUrlState = remember(ui.serverUrl) { mutableStateOf(ui.serverUrl) }
    var draftServerUrl by draftServerUrlState

    // An assist run or an in-flight wireless setup keeps the wizard busy
    val busy =
        assist.active ||
            wireless.phase == WirelessSetupPhase.Pairing ||
            wireless.phase == WirelessSetupPhase.Connecting ||
            wireless.phase == WirelessSetupPhase.StartingHelper

    // Fills the screen inside the status-bar and navigation-bar insets. The dialogs below sit
    // outside this box because AlertDialog opens its own window.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Each dialog flag goes down as its MutableState holder, so the step content can open a
        // dialog. onOpenAppInfoForRestricted, onOpenWirelessManual and onUpdateServerUrl are not
        // passed on. They are reached only through the dialogs in this function.
        OnboardingWizardScreenContent(
            step = step,
            busy = busy,
            assist = assist,
            wireless = wireless,
            ui = ui,
            draftServerUrl = draftServerUrlState,
            showServerDialog = showServerDialogState,
            showRestrictedHelp = showRestrictedHelpState,
            showManualCodeDialog = showManualCodeDialogState,
            context = context,
            onRefreshAccountPairing = onRefreshAccountPairing,
            onOpenWifiSettings = onOpenWifiSettings,
            onOpenAccessibilitySettings = onOpenAccessibilitySettings,
            onStartAutoConfigure = onStartAutoConfigure,
            onRequestDefaultDialer = onRequestDefaultDialer,
            onRequestDefaultLauncher = onRequestDefaultLauncher,
            onFinishWizard = onFinishWizard,
            onSkipWizard = onSkipWizard,
        )
    }

    if (showRestrictedHelp) {
        // Confirming clears the flag first and then calls onOpenAppInfoForRestricted, so the
        // dialog is already closed when the user returns.
        AlertDialog(
                onDismissRequest = { showRestrictedHelp = false },
                confirmButton = {
                    Button(
                        onClick = {
                            showRestrictedHelp = false
                            onOpenAppInfoForRestricted()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = BeldazaBlue, contentColor = InkPrimary),
                    ) {
                        Text("打开应用详情", fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showRestrictedHelp = false }) { Text("稍后再说") }
                },
                title = { Text("需要允许受限设置") },
                text = { Text("请在应用详情右上角菜单中允许受限制的设置，然后返回重新开启无障碍。") },
                containerColor = CardSurface,
                titleContentColor = InkPrimary,
                textContentColor = InkMuted,
        )
    }

    if (showManualCodeDialog) {
        // These states are remembered inside the if branch, so they exist only while the dialog is
        // shown. Reopening starts with an empty code and no error.
        var code by remember { mutableStateOf("") }
        // submittingCode is true while a submission is running. During that time the confirm
        // button is disabled and outside taps or back do not close the dialog. The Cancel button
        // stays active.
        var submittingCode by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        AlertDialog(
                onDismissRequest = { if (!submittingCode) showManualCodeDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            submittingCode = true
                            error = null
                            scope.launch {
                                // Runs inside the coroutine. A null result means the code was
                                // accepted and the dialog closes. Any other value is kept as the
                                // message to show.
                                val failure = submitWirelessPairingCode(context, code)
                                // The flag is cleared before the result is checked, so the confirm
                                // button is enabled again after either outcome, and the user can
                                // retry after a failure.
                                submittingCode = false
                                if (failure == null) {
                                    showManualCodeDialog = false
                                } else {
                                    // A blank failure string keeps the dialog open but shows no
                                    // text, because the message row below is drawn only for
                                    // non-blank errors.
                                    error = failure
                                }
                            }
                        },
                        enabled = !submittingCode,
                        colors = ButtonDefaults.buttonColors(containerColor = BeldazaBlue, contentColor = InkPrimary),
                    ) {
                        Text("配对", fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Opens the wireless-manual target without closing this dialog, so the
                        // typed code and the open dialog are still there when the user switches
                        // back.
                        TextButton(onClick = { onOpenWirelessManual() }) { Text("去无线调试") }
                        TextButton(onClick = { showManualCodeDialog = false }) { Text("取消") }
                    }
                },
                title = { Text("输入配对码") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "1. 点「去无线调试」并打开「使用配对码配对设备」\n2. 下拉通知栏直接填码，或切回这里输入 6 位数字：",
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                        )
                        // Input is cleaned on every change. Non-digits are dropped, then the
                        // result is cut to six characters. For example, a paste of "12-34 567"
                        // becomes "1234567" and then "123456". Submit is not limited to six
                        // digits, so a shorter code can still be sent.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { raw -> code = raw.filter { ch -> ch.isDigit() }.take(6) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("6 位数字") },
                            keyboardOptions =
                                    KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            colors =
                                    OutlinedTextFieldDefaults.colors(
                                            focusedTextColor = InkPrimary,
                                            unfocusedTextColor = InkPrimary,
                                            focusedBorderColor = BeldazaBlueGlow,
                                            unfocusedBorderColor = CardBorder,
                                    ),
                        )
                        // takeIf returns null for a blank message, which makes the whole let block
                        // a no-op.
                        error?.takeIf { it.isNotBlank() }?.let { msg ->
                            Text(msg, color = AccentWarn, fontSize = 12.sp)
                        }
                    }
                },
                containerColor = CardSurface,
                titleContentColor = InkPrimary,
                textContentColor = InkMuted,
        )
    }

    if (showServerDialog) {
        // Confirming hands the draft to onUpdateServerUrl, closes the dialog, and then calls
        // onRefreshAccountPairing. The refresh is therefore requested after the new address has
        // been passed on. The draft is sent exactly as typed, with no trimming or checks here.
        AlertDialog(
                onDismissRequest = { showServerDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            onUpdateServerUrl(draftServerUrl)
                            showServerDialog = false
                            onRefreshAccountPairing()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = BeldazaBlue, contentColor = InkPrimary),
                    ) {
                        Text("保存并刷新", fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showServerDialog = false }) { Text("取消") }
                },
                title = { Text("修改服务器") },
                text = {
                    OutlinedTextField(
                        value = draftServerUrl,
                        onValueChange = { draftServerUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("服务器地址") },
                        singleLine = true,
                        colors =
                            OutlinedTextFieldDefaults.colors(
                                focusedTextColor = InkPrimary,
                                unfocusedTextColor = InkPrimary,
                                focusedBorderColor = BeldazaBlueGlow,
                                unfocusedBorderColor = CardBorder,
                            ),
                    )
                },
                containerColor = CardSurface,
                titleContentColor = InkPrimary,
                textContentColor = InkMuted,
        )
    }
}

/**
 * Draws the account-pairing card from state.pairingCode, pairingQrUrl, pairingBusy and
 * pairingError. The compact layout is a small row with the QR code on the left. The full layout is
 * a centred column with an avatar, a heading and a larger QR code. Both layouts copy the code to
 * the clipboard when it is tapped.
 */
@Composable
internal fun AccountPairingBody(
    state: TerminalUiState,
    compact: Boolean,
    context: Context,
) {
    // Both values are read once per composition. The QR code and code text appear only when both
    // are non-null. If either one is missing, the busy or error branch is drawn instead.
    val code = state.pairingCode
    val qrUrl = state.pairingQrUrl

    // The compact layout is drawn in full and then returns early, so none of the full-layout
    // elements below are added.
    if (compact) {
        Text(
            text = "用主力手机扫码绑定",
            color = InkPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = CardSurface,
            border = BorderStroke(1.dp, CardBorder),
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Both must be non-null to draw the QR code. A code without a QR URL falls to the
                // else branch, just as if nothing had arrived yet.
                if (code != null && qrUrl != null) {
                    QrCodeBox(qrUrl, Modifier.size(126.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("或在 Beldaza 输入", color = InkMuted, fontSize = 11.5.sp)
                        // A code of exactly six characters is split into two groups of three for
                        // reading, so "482915" shows as "482 915". Any other length is shown
                        // unchanged. The clipboard always gets the raw code without the space.
                        Text(
                            text =
                                if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}"
                                else code,
                            modifier =
                                Modifier.clickable {
                                    // The safe cast yields null if the service is not a
                                    // ClipboardManager, and setPrimaryClip is then skipped. The
                                    // toast is shown either way.
                                    val cm =
                                        context.getSystemService(Context.CLIPBOARD_SERVICE)
                                            as? ClipboardManager
                                    cm?.setPrimaryClip(
                                        ClipData.newPlainText("Beldaza Pairing Code", code),
                                    )
                                    Toast.makeText(context, "已复制配对码", Toast.LENGTH_SHORT).show()
                                },
                            color = InkPrimary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 3.sp,
                        )
                        Text("设置 → Bot的电话", color = InkMuted, fontSize = 11.sp)
                    }
                } else {
                    Box(
                        Modifier.fillMaxWidth().height(110.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While a request is pending, the spinner takes priority. pairingError is
                        // only shown when not busy, with a default prompt to refresh when the
                        // error is null.
                        if (state.pairingBusy) {
                            CircularProgressIndicator(color = BeldazaBlueGlow, strokeWidth = 2.5.dp)
                        } else {
                            Text(
                                state.pairingError ?: "点下方刷新配对码",
                                color = InkMuted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        }
        return
    }

    // The avatar mood depends only on the code. For example, a code with no QR URL still shows
    // "idle", while the card below shows the busy or error branch.
    BeldazaLivingAvatar(mood = if (code != null) "idle" else "offline", level = 0f, size = 92.dp)
    Spacer(Modifier.height(6.dp))
    Text("连接你的 Beldaza 账号", color = InkPrimary, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    Text(
        "打开主力手机 Beldaza「设置 → Bot的电话」扫码",
        color = InkMuted,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(16.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = CardSurface,
        border = BorderStroke(1.dp, CardBorder),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (code != null && qrUrl != null) {
                // The full layout uses a 176 dp QR code and 32 sp text, compared with 126 dp and
                // 24 sp in the compact row. Tap-to-copy works the same way in both.
                QrCodeBox(qrUrl, Modifier.size(176.dp))
                Spacer(Modifier.height(14.dp))
                Text(
                    text = if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code,
                    modifier =
                        Modifier.clickable {
                            // The copy logic is the same as in the compact branch. If it changes,
                            // both copies must be kept in step.
                            val cm =
                                context.getSystemService(Context.CLIPBOARD_SERVICE)
                                    as? ClipboardManager
                            cm?.setPrimaryClip(ClipData.newPlainText("Beldaza Pairing Code", code))
                            Toast.makeText(context, "已复制配对码", Toast.LENGTH_SHORT).show()
                        },
                    color = InkPrimary,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 5.sp,
                )
            } else if (state.pairingBusy) {
                // pairingBusy is checked only after the code or QR URL was found missing, so a
                // refresh that is still running while an old code is present keeps showing that
                // code.
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(color = BeldazaBlueGlow, strokeWidth = 3.dp)
                Spacer(Modifier.height(12.dp))
                Text("正在生成配对二维码…", color = InkMuted, fontSize = 13.sp)
                Spacer(Modifier.height(20.dp))
            } else {
                // Shown when there is no complete code and nothing is pending. A null pairingError
                // falls back to a prompt to refresh because the cloud could not be reached. Unlike
                // the compact layout's muted hint, this text uses the warning colour.
                Text(
                    state.pairingError ?: "暂时无法连接云端，请点击刷新",
                    modifier = Modifier.padding(vertical = 18.dp),
                    color = AccentWarn,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

}
