/*
 * Checks the onboarding rules as pure functions over OnboardingSnapshot: which step comes next,
 * that step's labels and skip flag, and the readiness score. It also checks DeviceProfile.resolve,
 * which maps manufacturer, product, display and system properties to a family, a skin and a major
 * version. Finally it checks DeveloperOptionsProfiles, which turns a profile into the Settings
 * layout, start page and labels that the setup walk uses.
 */
package com.beldaza.phone.setup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OnboardingRulesTest {
    /**
     * Every flag is true, so a copy with a few flags turned false isolates the steps those flags
     * control.
     */
    private val ready = OnboardingSnapshot(
        accountPaired = true, wifiConnected = true, accessibilityEnabled = true, helperConnected = true,
        helperPreviouslyPaired = true, isDefaultDialer = true, isDefaultLauncher = true,
    )

    @Test
    fun stepsComeInOrderAndSkipTheWirelessBlockWhenUnsupportedOrConnected() {
        fun step(s: OnboardingSnapshot) = OnboardingStateMachine.evaluate(s).id
        // Account pairing comes first even when Wi-Fi is also off.
        assertEquals(OnboardingStepId.PairAccount, step(ready.copy(accountPaired = false, wifiConnected = false)))
        val unconnected = ready.copy(helperConnected = false)
        assertEquals(OnboardingStepId.ConnectWifi, step(unconnected.copy(wifiConnected = false, accessibilityEnabled = false)))
        // Without an earlier pairing, a missing accessibility service is its own step.
        assertEquals(OnboardingStepId.EnableAccessibility,
            step(unconnected.copy(accessibilityEnabled = false, helperPreviouslyPaired = false)))
        val wake = OnboardingStateMachine.evaluate(unconnected.copy(accessibilityEnabled = false))
        // After an earlier pairing, the same gap leads to automatic setup with the wake-up label.
        assertEquals(OnboardingStepId.AutoConfigureSystem to "一键唤醒", wake.id to wake.primaryActionLabel)
        assertEquals("自动升级全能模式",
            OnboardingStateMachine.evaluate(unconnected.copy(helperPreviouslyPaired = false)).primaryActionLabel)
        assertEquals(OnboardingStepId.SetDefaultDialer,
            step(unconnected.copy(wirelessDebuggingSupported = false, wifiConnected = false, isDefaultDialer = false)))
        assertEquals(OnboardingStepId.SetDefaultLauncher, step(ready.copy(isDefaultLauncher = false)))
        val last = OnboardingStateMachine.evaluate(ready)
        assertEquals(OnboardingStepId.AllReady, last.id)
        assertNull(last.secondaryActionLabel)
        // The dialer step can be skipped.
        assertEquals(true, OnboardingStateMachine.evaluate(ready.copy(isDefaultDialer = false)).canSkip)
    }

    @Test
    fun readinessCountsAccessibilityForTheHelperAndIgnoresWifi() {
        // Four items count: the account, the helper (met here by accessibility alone), the dialer
        // and the launcher. With the launcher off and Wi-Fi ignored, that leaves 3.
        assertEquals(3 to 4, OnboardingStateMachine.readinessScore(
            ready.copy(helperConnected = false, wifiConnected = false, isDefaultLauncher = false)))
        // Only the paired account is left, so the score is 1 of 4.
        assertEquals(1 to 4, OnboardingStateMachine.readinessScore(
            ready.copy(helperConnected = false, accessibilityEnabled = false, isDefaultDialer = false, isDefaultLauncher = false)))
    }

    private fun resolve(manufacturer: String, display: String = "", product: String = "x", vararg props: Pair<String, String>) =
        DeviceProfile.resolve(manufacturer, manufacturer, product, display, "", props.toMap()::get)

    @Test
    fun deviceProfilesPickFamilySkinAndMajor() {
        // An emulator product name wins over the manufacturer.
        assertEquals(VendorFamily.Google, resolve("Xiaomi", product = "sdk_gphone64_arm64").family)
        assertEquals(VendorFamily.Generic, resolve("Fairphone").family)
        // When both version properties are present, the newer skin wins, with major 1 taken from
        // its version name.
        val hyper = resolve("Xiaomi", props = arrayOf("ro.mi.os.version.name" to "OS1.0", "ro.miui.ui.version.name" to "V14"))
        assertEquals(SystemSkin.HyperOS to 1, hyper.skin to hyper.skinMajor)
        // Only the part before the dot becomes the major, so 12.5 gives 12.
        assertEquals(SystemSkin.MIUI to 12, resolve("Redmi", display = "MIUI 12.5").let { it.skin to it.skinMajor })
        val realme = resolve("realme", props = arrayOf("ro.build.version.realmeui" to "V5.0", "ro.oxygen.version" to "14"))
        // The skin's own version property wins over the other property that is also present.
        assertEquals(SystemSkin.RealmeUI to 5, realme.skin to realme.skinMajor)
        val oneUi = resolve("samsung", props = arrayOf("ro.build.version.oneui" to "50100"))
        assertEquals(Triple(SystemSkin.OneUI, "5.1", 5), Triple(oneUi.skin, oneUi.skinVersion, oneUi.skinMajor))
        assertEquals(2, resolve("vivo", display = "OriginOS Ocean").skinMajor)
        assertEquals(10, resolve("HUAWEI", props = arrayOf("ro.build.version.emui" to "EmotionUI_10.1.0")).skinMajor)
        // An unrecognized display string leaves the skin null rather than guessing.
        assertNull(resolve("honor", display = "V140").skin)
        assertEquals("HONOR", resolve("honor").displayLabel.uppercase())
    }

    @Test
    fun developerOptionProfilesFollowFamilyAndVersion() {
        fun profile(family: VendorFamily, skin: SystemSkin?, major: Int?) =
            DeveloperOptionsProfiles.forProfile(DeviceProfile(family, skin, null, major))
        // Major 12 uses a switch inside developer options, while major 13 uses the standard
        // layout.
        assertEquals(WirelessSetupLayout.DeveloperOptionsSwitch, profile(VendorFamily.Xiaomi, SystemSkin.MIUI, 12).wirelessLayout)
        assertEquals(WirelessSetupLayout.Standard, profile(VendorFamily.Xiaomi, SystemSkin.MIUI, 13).wirelessLayout)
        assertEquals(WirelessSetupLayout.DeveloperOptionsSwitch, profile(VendorFamily.Oplus, SystemSkin.ColorOS, 16).wirelessLayout)
        // With no known major, the layout falls back to Standard.
        assertEquals(WirelessSetupLayout.Standard, profile(VendorFamily.Oplus, SystemSkin.ColorOS, null).wirelessLayout)
        assertEquals(WirelessSetupLayout.DeveloperOptionsSwitch, profile(VendorFamily.Oplus, SystemSkin.RealmeUI, 7).wirelessLayout)
        val vivo = profile(VendorFamily.Vivo, null, null)
        // This family starts in developer options and flips a switch there, which is the walk
        // GuidedAssistTest expects for it.
        assertEquals(DeveloperOptionsAction.EnableSwitch to DeveloperOptionsStart.DeveloperOptions, vivo.action to vivo.start)
        assert("Software information" in profile(VendorFamily.Samsung, SystemSkin.OneUI, 5).versionInfoLabels)
        assertEquals(setOf("build_number"), profile(VendorFamily.Generic, null, null).buildMarkerKeys)
    }
}
