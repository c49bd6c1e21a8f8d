package com.quadevik.nuush.data.model

/**
 * Example: goalMl 2000 with both boosts gives effectiveGoalMl 3000.
 */
data class DayGoal(
    val epochDay: Long,
    val goalMl: Int,
    val hotBoost: Boolean = false,
    val workoutBoost: Boolean = false,
) {
    // Each active boost adds 500 ml to the base goal.
    val effectiveGoalMl: Int
        get() = goalMl + (if (hotBoost) 500 else 0) + (if (workoutBoost) 500 else 0)
}
