/*
 * An immutable set of boolean device and pairing conditions for onboarding; wireless debugging
 * support is assumed unless passed false.
 */
package com.beldaza.phone.setup

data class OnboardingSnapshot(
    val accountPaired: Boolean,
    val wifiConnected: Boolean,
    val accessibilityEnabled: Boolean,
    val helperConnected: Boolean,
    val helperPreviouslyPaired: Boolean,
    val isDefaultDialer: Boolean,
    val isDefaultLauncher: Boolean,
    val wirelessDebuggingSupported: Boolean = true,
)
