/*
 * Turns a user's day summary history into cumulative achievement results. totals folds the
 * summaries into three counters in a single pass, and isMet, progress and earnedKeys judge the
 * fixed definition list against those counters. newlyEarned compares the keys earned now with a
 * set the caller holds, so the caller keeps track of what was already awarded.
 */
package com.quadevik.nuush.domain.challenge

import com.quadevik.nuush.domain.DaySummary

/**
 * Cumulative achievements derived from the user's DaySummary history.
 * UI text/icons resolve from these stable keys.
 */
object AchievementCatalog {
    /**
     * This order is the order earnedKeys checks and newlyEarned returns. Each hex colour is a Long
     * literal, so toInt keeps its low 32 bits as a possibly negative ARGB Int.
     */
    private val all: List<AchievementDefinition> = listOf(
        AchievementDefinition("first_sip", AchievementRule.FirstLog, "drop", 0xFF4FC3F7.toInt()),
        AchievementDefinition("first_goal", AchievementRule.GoalDays(1), "flag", 0xFF66BB6A.toInt()),
        AchievementDefinition("goal_days_10", AchievementRule.GoalDays(10), "star", 0xFFFFB300.toInt()),
        AchievementDefinition("goal_days_50", AchievementRule.GoalDays(50), "premium", 0xFFFF7043.toInt()),
        AchievementDefinition("goal_days_100", AchievementRule.GoalDays(100), "trophy", 0xFFAB47BC.toInt()),
        AchievementDefinition("liters_100", AchievementRule.TotalHydration(100_000L), "waves", 0xFF26C6DA.toInt()),
        AchievementDefinition("liters_500", AchievementRule.TotalHydration(500_000L), "water", 0xFF3949AB.toInt()),
    )

    /**
     * Built once when the object initialises; the keys are distinct, so no definition is shadowed
     * by another with the same key.
     */
    private val byKey = all.associateBy { it.key }

    fun getAll(): List<AchievementDefinition> = all

    fun get(key: String): AchievementDefinition? = byKey[key]

    /** Aggregate totals over the given summaries. */
    fun totals(summaries: List<DaySummary>): Totals = Totals(
        loggedDays = summaries.count { it.hasLogs },
        goalDays = summaries.count { it.goalMet },
        hydrationMl = summaries.sumOf { it.hydrationMl.toLong() },
    )

    fun isMet(rule: AchievementRule, t: Totals): Boolean = when (rule) {
        AchievementRule.FirstLog -> t.loggedDays > 0
        is AchievementRule.GoalDays -> t.goalDays >= rule.days
        is AchievementRule.TotalHydration -> t.hydrationMl >= rule.ml
    }

    /**
     * Gives the fraction toward the rule, clamped to 0..1. For example, 4 goal days against
     * GoalDays(10) gives 0.4, and 12 against GoalDays(10) gives 1.
     */
    fun progress(rule: AchievementRule, t: Totals): Float = when (rule) {
        AchievementRule.FirstLog -> if (t.loggedDays > 0) 1f else 0f
        is AchievementRule.GoalDays -> (t.goalDays.toFloat() / rule.days).coerceIn(0f, 1f)
        is AchievementRule.TotalHydration -> (t.hydrationMl.toFloat() / rule.ml).coerceIn(0f, 1f)
    }

    /** Keys whose rule is currently satisfied. */
    fun earnedKeys(summaries: List<DaySummary>): Set<String> {
        val t = totals(summaries)
        return all.filter { isMet(it.rule, t) }.map { it.key }.toSet()
    }

    /** Definitions earned now whose keys are not in [alreadyEarned]. */
    fun newlyEarned(summaries: List<DaySummary>, alreadyEarned: Set<String>): List<AchievementDefinition> {
        val now = earnedKeys(summaries)
        // Keeps catalog order. An empty history meets no rule here, so it yields an empty list.
        return all.filter { it.key in now && it.key !in alreadyEarned }
    }

    data class Totals(
        val loggedDays: Int,
        val goalDays: Int,
        val hydrationMl: Long,
    )
}
