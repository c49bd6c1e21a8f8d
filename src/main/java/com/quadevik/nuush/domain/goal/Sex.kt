package com.quadevik.nuush.domain.goal

/** Biological sex used for the baseline reference values and life-stage adjustment. */
enum class Sex {
    /**
     * UNSPECIFIED uses the midpoint of the female and male reference values.
     */
    FEMALE, MALE, UNSPECIFIED
}
