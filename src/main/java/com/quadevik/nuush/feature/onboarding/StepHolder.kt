package com.quadevik.nuush.feature.onboarding

/**
 * Holds the last onboarding step seen.
 */
internal class StepHolder(var last: OnbStep)
