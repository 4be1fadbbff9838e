/*
 * Draws one step of the onboarding wizard as three stacked bands: a top bar with the Beldaza label,
 * progress dots and a skip or finish button; a scrollable center; and a bottom band of actions.
 * Spacing and sizes come from the enclosing BoxWithConstraints, with a smaller set for short or
 * near-square screens. The caller owns all state. This code writes the passed MutableState flags
 * only to open dialogs, and it hands each step's real work back through the on* callbacks, chosen
 * by step.id. The busy flag disables the primary action, hides the secondary one and switches the
 * center to live status.
 */
package com.beldaza.phone

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.setup.GuidedAssistState
import com.beldaza.phone.setup.OnboardingGuideStep
import com.beldaza.phone.setup.OnboardingStepId
import com.beldaza.phone.setup.WirelessShellState

/**
 * Must be called inside BoxWithConstraints, because maxWidth and maxHeight drive the compact test.
 * For example, 400×600 dp gives a ratio of 0.67, which is regular, while 700×800 dp gives 0.875,
 * which is compact, as is any height of 520 dp or less.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BoxWithConstraintsScope.OnboardingWizardScreenContent(
    step: OnboardingGuideStep,
    busy: Boolean,
    assist: GuidedAssistState,
    wireless: WirelessShellState,
    ui: TerminalUiState,
    draftServerUrl: MutableState<String>,
    showServerDialog: MutableState<Boolean>,
    showRestrictedHelp: MutableState<Boolean>,
    showManualCodeDialog: MutableState<Boolean>,
    context: Context,
    onRefreshAccountPairing: () -> Unit,
    onOpenWifiSettings: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
    onStartAutoConfigure: () -> Unit,
    onRequestDefaultDialer: () -> Unit,
    onRequestDefaultLauncher: () -> Unit,
    onFinishWizard: () -> Unit,
    onSkipWizard: () -> Unit,
) {
    // Compact on short screens and on near-square aspect ratios.
    val compact = maxHeight <= 520.dp || (maxWidth.value / maxHeight.value.coerceAtLeast(1f)).let { it in 0.72f..1.4f }
    // Every size below has a compact value and a regular value, and all of them are picked from
    // the single compact flag.
    val padH = when {
        compact -> 16.dp
        else -> 24.dp
    }
    val padV = when {
        compact -> 6.dp
        else -> 18.dp
    }
    val avatarSize = when {
        compact -> 68.dp
        else -> 124.dp
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = padH, vertical = padV),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // ── Top bar: Beldaza + progress + skip（配对步长按 Beldaza → 服务器设置）──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The remembered interaction source survives recomposition. Setting indication to null
            // removes the press ripple, and the empty onClick means only a long press does
            // anything.
            val beldazaInteraction = remember { MutableInteractionSource() }
            Text(
                text = "Beldaza",
                modifier = Modifier.combinedClickable(
                    interactionSource = beldazaInteraction,
                    indication = null,
                    onClick = {},
                    onLongClick = {
                        if (step.id == OnboardingStepId.PairAccount) {
                            // The dialog edits a draft seeded from the current server URL, so the
                            // dialog never writes ui.serverUrl directly. The long press does
                            // nothing on any step other than PairAccount.
                            draftServerUrl.value = ui.serverUrl
                            showServerDialog.value = true
                        }
                    },
                ),
                color = InkPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // stepIndex is 1-based. With totalSteps 5 and stepIndex 3, dots 1 and 2 are done,
                // dot 3 is drawn 20 dp wide as active, and dots 4 and 5 use the border color.
                repeat(step.totalSteps) { index ->
                    val stepNum = index + 1
                    val active = stepNum == step.stepIndex
                    val done = stepNum < step.stepIndex
                    Box(
                        modifier = Modifier
                            .height(6.dp)
                            .width(if (active) 20.dp else 6.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    active -> BeldazaBlueGlow
                                    done -> AccentOnline
                                    else -> CardBorder
                                },
                            ),
                    )
                }
            }

            // AllReady always gets the button, even when canSkip is false. On that step the button
            // finishes the wizard instead of skipping it.
            if (step.canSkip || step.id == OnboardingStepId.AllReady) {
                TextButton(
                    onClick = if (step.id == OnboardingStepId.AllReady) onFinishWizard else onSkipWizard,
                ) { skipButtonLabel(step) }
            } else {
                // A fixed-width spacer stands in for the missing button, so SpaceBetween keeps the
                // dots roughly in place between steps.
                Spacer(modifier = Modifier.width(48.dp))
            }
        }

        // ── Center: 配对步显示配对内容；其他步显示头像 + 文案 ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The pairing step replaces the avatar, title, subtitle and status block with the
            // pairing body, which is also why the long press above only acts there.
            if (step.id == OnboardingStepId.PairAccount) {
                AccountPairingBody(state = ui, compact = compact, context = context)
            } else {
                BeldazaLivingAvatar(
                    mood = when {
                        // Busy shows the thinking face. Both remaining branches currently give
                        // idle, so AllReady looks the same as the other steps.
                        busy -> "thinking"
                        step.id == OnboardingStepId.AllReady -> "idle"
                        else -> "idle"
                    },
                    level = 0f,
                    size = avatarSize,
                )
                Spacer(modifier = Modifier.height(if (compact) 2.dp else 10.dp))
                Text(
                    text = step.title,
                    color = InkPrimary,
                    fontSize = if (compact) 17.sp else 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(if (compact) 4.dp else 6.dp))
                Text(
                    text = step.subtitle,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = InkMuted,
                    fontSize = if (compact) 12.sp else 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = if (compact) 17.sp else 21.sp,
                )
                // The guided-assist status and error take precedence, and the wireless values fill
                // in only when the assist ones are null. A blank assist string still wins over a
                // non-blank wireless one.
                val live = assist.statusText ?: wireless.message
                val err = assist.lastError ?: wireless.errorDetail
                // The pill banner appears only while busy with non-blank status text. The error
                // line shows otherwise, so a busy step with no status text can still show an
                // error, but a status banner and an error never appear together.
                if (busy && !live.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = CardGlass,
                        border = BorderStroke(1.dp, BeldazaBlueGlow.copy(alpha = 0.45f)),
                    ) {
                        statusBanner(live)
                    }
                } else if (!err.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = err,
                        color = AccentWarn,
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                }
                // 受限设置卡住时的救援入口（小字链接）。
                if (step.id == OnboardingStepId.EnableAccessibility) {
                    // This rescue link only raises the restricted-help flag. Showing the dialog is
                    // left to whoever reads that flag.
                    Spacer(modifier = Modifier.height(if (compact) 4.dp else 8.dp))
                    Text(
                        text = "开关是灰色的点不动？点这里 2 步放行 ›",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showRestrictedHelp.value = true }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = BeldazaBlueSoft,
                        fontSize = if (compact) 12.sp else 12.5.sp,
                    )
                }
            }
        }

        // ── Bottom actions: 一主按钮 + 次要辅助按钮 ──
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The lambda is remembered against the step and the callbacks it calls, so it is
            // rebuilt whenever any of them changes. Each step id maps to exactly one callback.
            Button(
                onClick = remember(step, onRefreshAccountPairing, onOpenWifiSettings, onOpenAccessibilitySettings, onStartAutoConfigure, onRequestDefaultDialer, onRequestDefaultLauncher, onFinishWizard) {
                    {
                        // AllReady calls onFinishWizard here too, so the primary button and the
                        // top-bar button do the same thing on the last step.
                        when (step.id) {
                            OnboardingStepId.PairAccount -> onRefreshAccountPairing()
                            OnboardingStepId.ConnectWifi -> onOpenWifiSettings()
                            OnboardingStepId.EnableAccessibility -> onOpenAccessibilitySettings()
                            OnboardingStepId.AutoConfigureSystem -> onStartAutoConfigure()
                            OnboardingStepId.SetDefaultDialer -> onRequestDefaultDialer()
                            OnboardingStepId.SetDefaultLauncher -> onRequestDefaultLauncher()
                            OnboardingStepId.AllReady -> onFinishWizard()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 46.dp else 52.dp),
                enabled = !busy && (step.id != OnboardingStepId.PairAccount || !ui.pairingBusy),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BeldazaBlue, contentColor = InkPrimary),
            ) { primaryButtonLabel(step, busy, compact) }

            // The secondary action exists only when the step supplies a label. It is hidden while
            // busy, so it cannot start a second action during the first.
            if (step.secondaryActionLabel != null && !busy) {
                TextButton(
                    onClick = remember(step, onSkipWizard) {
                        {
                            // On the accessibility and auto-configure steps, the secondary action
                            // opens the manual-code dialog through its flag. Every other step with
                            // a secondary label skips the wizard. The flag's MutableState object
                            // is not a remember key, so a different state object passed in later
                            // would not be picked up until the step or onSkipWizard changes.
                            when (step.id) {
                                OnboardingStepId.EnableAccessibility,
                                OnboardingStepId.AutoConfigureSystem -> showManualCodeDialog.value = true
                                else -> onSkipWizard()
                            }
                        }
                    },
                    modifier = Modifier.height(34.dp),
                ) {
                    // The label text comes from the step, while the action comes from the when
                    // above, so the two must agree for any new step id.
                    secondaryButtonLabel(step)
                }
            }
        }
    }
}

/** The top-bar button: the last step finishes the wizard, every other step skips it. */
@Composable
private fun skipButtonLabel(step: OnboardingGuideStep) {
    Text(if (step.id == OnboardingStepId.AllReady) "完成" else "跳过", color = InkMuted)
}

@Composable
private fun statusBanner(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = InkPrimary, fontSize = 12.5.sp)
}

/** While busy the primary button shows a spinner beside its label. */
@Composable
private fun primaryButtonLabel(step: OnboardingGuideStep, busy: Boolean, compact: Boolean) {
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(if (compact) 16.dp else 18.dp), color = InkPrimary, strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(step.primaryActionLabel, fontSize = if (compact) 15.sp else 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun secondaryButtonLabel(step: OnboardingGuideStep) {
    Text(step.secondaryActionLabel.orEmpty(), color = InkMuted, fontSize = 13.sp)
}
