package com.quadevik.nuush.domain.challenge

/** A template's success formula. */
sealed interface ChallengeRule {
    /** ≥ [required] of [windowDays] days satisfy [predicate]. */
    data class Window(val predicate: DayPredicate, val required: Int, val windowDays: Int) : ChallengeRule

    /** [days] consecutive days satisfying [predicate], with [graceDays] allowed misses. */
    data class Streak(val predicate: DayPredicate, val days: Int, val graceDays: Int = 0) : ChallengeRule

    /** Total [ml] within [windowDays] days. */
    data class Cumulative(val ml: Int, val windowDays: Int) : ChallengeRule
}
