/*
 * Exposes the view model's weight text setter as a function value that takes the new text.
 */
package com.quadevik.nuush.feature.onboarding

internal inline val OnboardingViewModel.weightTextSetter: (String) -> Unit
    get() = this::setWeightText
