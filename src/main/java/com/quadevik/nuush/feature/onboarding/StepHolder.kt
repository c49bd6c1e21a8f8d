package com.quadevik.nuush.feature.onboarding

/**
 * Holds the last onboarding step seen.
 */
private class StepHolder(var last: OnbStep)
