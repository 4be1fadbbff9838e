/*
 * Identifies each guide step that `OnboardingStateMachine.evaluate` can return.
 */
package com.beldaza.phone.setup

enum class OnboardingStepId {
    PairAccount,
    ConnectWifi,
    EnableAccessibility,
    AutoConfigureSystem,
    SetDefaultDialer,
    SetDefaultLauncher,
    AllReady,
}
