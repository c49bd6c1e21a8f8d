package com.quadevik.nuush.domain.goal

/**
 * Coarse age bracket driving the baseline + safety branch.
 */
enum class AgeRange {
    /**
     * Both under-18 values use the child baseline, the lower floor, and skip the life-stage step.
     */
    UNDER_14, TEEN_14_17, ADULT_18_64, SENIOR_65_PLUS
}
