package com.quadevik.nuush.feature.onboarding

/**
 * Bound reference to resetGoal, usable as a plain callback.
 */
private inline val OnboardingViewModel.goalResetAction: () -> Unit
    get() = this::resetGoal
