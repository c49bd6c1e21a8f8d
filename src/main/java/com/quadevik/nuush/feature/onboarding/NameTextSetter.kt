/*
 * Exposes the view model's name text setter as a function value that takes the new text.
 */
package com.quadevik.nuush.feature.onboarding

internal inline val OnboardingViewModel.nameTextSetter: (String) -> Unit
    get() = this::setNameText
