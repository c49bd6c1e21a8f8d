package com.quadevik.nuush.domain.challenge

/**
 * Sealed, so the when blocks in isMet and progress stay exhaustive and a new rule must be handled
 * in both.
 */
sealed interface AchievementRule {
    /** At least one day with a log. */
    data object FirstLog : AchievementRule

    /** At least [days] goal-met days, cumulative (not consecutive). */
    data class GoalDays(val days: Int) : AchievementRule

    /** Cumulative hydration is at least [ml] millilitres. */
    data class TotalHydration(val ml: Long) : AchievementRule
}
