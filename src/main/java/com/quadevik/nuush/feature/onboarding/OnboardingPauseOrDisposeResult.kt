/*
 * Supplies a pause-or-dispose result whose effect does nothing when the lifecycle pauses or the
 * effect leaves composition.
 */
package com.quadevik.nuush.feature.onboarding

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class OnboardingPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
