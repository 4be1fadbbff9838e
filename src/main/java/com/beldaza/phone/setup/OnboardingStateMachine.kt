/*
 * Turns an onboarding snapshot into the next guide step by testing conditions in a fixed order,
 * returning at the first one that fails. The wireless-debug block only applies when the helper is
 * not yet connected and wireless debugging is supported. Inside that block, Wi-Fi comes first,
 * then accessibility, then auto-configure. `readinessScore` scores the same snapshot on its own
 * four checks. Both functions keep no state.
 */
package com.beldaza.phone.setup

/**
 * Pure onboarding logic: snapshot in, exactly one step out. Order matters — PairAccount gates
 * everything, then the wireless-debug helper setup (only offered on supported devices), then
 * dialer/launcher defaults.
 */
object OnboardingStateMachine {

    fun evaluate(s: OnboardingSnapshot): OnboardingGuideStep {
        if (!s.accountPaired) {
            // The second number is always 4. ConnectWifi, EnableAccessibility and
            // AutoConfigureSystem all report 2, so the numbers give a position among four stages,
            // not a count of screens.
            return OnboardingGuideStep(
                OnboardingStepId.PairAccount, 1, 4,
                "连接你的 Beldaza 账号",
                "用你的主力手机扫一下码，这台手机就能听你指挥。",
                "刷新二维码",
            )
        }
        // On devices without wireless debugging support, this block is skipped even if the helper
        // is not connected. Such a device with a paired account goes straight to SetDefaultDialer.
        if (!s.helperConnected && s.wirelessDebuggingSupported) {
            if (!s.wifiConnected) {
                return OnboardingGuideStep(
                    OnboardingStepId.ConnectWifi, 2, 4,
                    "先连一下 Wi-Fi",
                    "只需连这一分钟帮 Beldaza 唤醒全能模式，以后出门用流量照常打电话和干活。",
                    "去连 Wi-Fi",
                    secondaryActionLabel = "先跳过，只用基础功能", canSkip = true,
                )
            }
            // Never paired before and no accessibility assist yet: ask for accessibility first.
            if (!s.helperPreviouslyPaired && !s.accessibilityEnabled) {
                return OnboardingGuideStep(
                    OnboardingStepId.EnableAccessibility, 2, 4,
                    "让 Beldaza 能操作并自动配好手机",
                    "打开一次「Beldaza 引导协助」即可免无线调试直接操作手机，还能自动帮你配好后台虚拟屏。",
                    "打开引导协助",
                    secondaryActionLabel = "我自己手动配对", canSkip = true,
                )
            }
            // This step is reached when Wi-Fi is on and the helper was paired before or
            // accessibility is enabled. `helperPreviouslyPaired` chooses between the short "wake
            // up" wording and the "upgrade" wording.
            val upgradeAction = if (s.helperPreviouslyPaired) "一键唤醒" else "自动升级全能模式"
            return OnboardingGuideStep(
                OnboardingStepId.AutoConfigureSystem, 2, 4,
                if (s.helperPreviouslyPaired) "一键唤醒后台虚拟屏"
                else "免无线操机已就绪 · 可升级后台虚拟屏",
                if (s.helperPreviouslyPaired) "点一下就能恢复静音通话与后台虚拟屏。"
                else "现在已经可以直接操作手机；点下方可再自动升级后台虚拟屏与静音通话，也可先跳过直接用。",
                upgradeAction,
                secondaryActionLabel = "改用手动配对码", canSkip = true,
            )
        }
        if (!s.isDefaultDialer) {
            return OnboardingGuideStep(
                OnboardingStepId.SetDefaultDialer, 3, 4,
                "允许 Beldaza 帮你接打电话",
                "在弹窗里选中「Beldaza」并点设为默认，以后直接喊名字就能替你拨号。",
                "设为默认电话",
                secondaryActionLabel = "稍后再设", canSkip = true,
            )
        }
        if (!s.isDefaultLauncher) {
            return OnboardingGuideStep(
                OnboardingStepId.SetDefaultLauncher, 4, 4,
                "把这台手机交给 Beldaza 当桌面",
                "设为默认桌面后，点亮屏幕就是 Beldaza 灵动主界面，上滑照常打开全部应用。",
                "设为 Beldaza 桌面",
                secondaryActionLabel = "先不设桌面", canSkip = true,
            )
        }
        // This step is reached only when every earlier check passes. It sets no skip label, so the
        // constructor's defaults apply.
        return OnboardingGuideStep(
            OnboardingStepId.AllReady, 4, 4,
            "Beldaza 手机已全面就绪",
            "静音通话、后台虚拟屏与专属桌面全部就位。",
            "进入 Beldaza 桌面",
        )
    }

    /** "3/4" style readiness: number of satisfied checks to total checks. */
    fun readinessScore(s: OnboardingSnapshot): Pair<Int, Int> {
        // Accessibility counts as a substitute for the helper here. Unlike `evaluate`, this
        // ignores Wi-Fi and wireless-debug support. Example: paired, accessibility on, dialer set,
        // launcher not set gives (3, 4).
        val checks = listOf(
            s.accountPaired,
            s.helperConnected || s.accessibilityEnabled,
            s.isDefaultDialer,
            s.isDefaultLauncher,
        )
        return checks.count { it } to checks.size
    }
}
