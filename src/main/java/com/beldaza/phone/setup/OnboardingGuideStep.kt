/*
 * Describes one onboarding step: its id, position, texts and labels; the secondary label defaults
 * to absent and skipping to false.
 */
package com.beldaza.phone.setup

data class OnboardingGuideStep(
    val id: OnboardingStepId,
    val stepIndex: Int,
    val totalSteps: Int,
    val title: String,
    val subtitle: String,
    val primaryActionLabel: String,
    val secondaryActionLabel: String? = null,
    val canSkip: Boolean = false,
)
