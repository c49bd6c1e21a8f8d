/*
 * Exposes the view model's goal reset as a plain no-argument function value.
 */
package com.quadevik.nuush.feature.onboarding

internal inline val OnboardingViewModel.goalResetAction: () -> Unit
    get() = this::resetGoal
