package com.quadevik.nuush.domain.goal

/** One line of the goal breakdown — e.g. a weight baseline, an activity bump, or the final rounding. */
data class GoalStep(val kind: Kind, val deltaMl: Int) {
    /**
     * BASE_* kinds carry the whole baseline. SENIOR and ROUNDING may be negative.
     */
    enum class Kind {
        BASE_WEIGHT, BASE_REFERENCE, BASE_CHILD, SENIOR,
        ACTIVITY, CLIMATE, PREGNANCY, BREASTFEEDING, ROUNDING
    }
}
