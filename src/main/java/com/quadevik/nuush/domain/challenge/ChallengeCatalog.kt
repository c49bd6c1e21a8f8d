/*
 * Holds the fixed set of built-in challenges, each pairing a stable key with a rule, an icon key
 * and an ARGB colour. Lookups by key go through a map built once at initialisation.
 * BadgeBook.canStart refuses any key that get does not find here, so removing or renaming an entry
 * blocks new runs of that challenge.
 */
package com.quadevik.nuush.domain.challenge

/**
 * Built-in challenges. UI text/icons resolve from these stable keys.
 */
object ChallengeCatalog {
    /**
     * Nine entries are streaks, one is a window needing 5 goal-met days out of 7, and one is
     * cumulative. Three of the streaks pass graceDays, and the rest take the rule's default. Hex
     * colours are converted with toInt the same way as in the achievement list.
     */
    private val all: List<ChallengeDefinition> = listOf(
        ChallengeDefinition(
            key = "starter_3",
            rule = ChallengeRule.Streak(DayPredicate.GoalMet, 3),
            iconKey = "bolt",
            colorArgb = 0xFF29B6F6.toInt(),
        ),
        ChallengeDefinition(
            key = "week_warrior",
            rule = ChallengeRule.Streak(DayPredicate.GoalMet, 7),
            iconKey = "shield",
            colorArgb = 0xFF5C6BC0.toInt(),
        ),
        ChallengeDefinition(
            key = "habit_21",
            rule = ChallengeRule.Streak(DayPredicate.GoalMet, 21, graceDays = 1),
            iconKey = "repeat",
            colorArgb = 0xFF26A69A.toInt(),
        ),
        ChallengeDefinition(
            key = "marathon_30",
            rule = ChallengeRule.Streak(DayPredicate.GoalMet, 30, graceDays = 2),
            iconKey = "run",
            colorArgb = 0xFFEF5350.toInt(),
        ),
        ChallengeDefinition(
            key = "five_of_seven",
            rule = ChallengeRule.Window(DayPredicate.GoalMet, required = 5, windowDays = 7),
            iconKey = "calendar",
            colorArgb = 0xFF7E57C2.toInt(),
        ),
        ChallengeDefinition(
            key = "early_bird",
            rule = ChallengeRule.Streak(DayPredicate.EarlyVolume(500, 600), 7),
            iconKey = "sun",
            colorArgb = 0xFFFFA726.toInt(),
        ),
        ChallengeDefinition(
            key = "steady_flow",
            rule = ChallengeRule.Streak(DayPredicate.Spread(6, 480), 5),
            iconKey = "timeline",
            colorArgb = 0xFF42A5F5.toInt(),
        ),
        ChallengeDefinition(
            key = "sugar_free",
            rule = ChallengeRule.Streak(DayPredicate.NoSugary, 14, graceDays = 1),
            iconKey = "no_sugar",
            colorArgb = 0xFFEC407A.toInt(),
        ),
        ChallengeDefinition(
            key = "caffeine_calm",
            rule = ChallengeRule.Streak(DayPredicate.CaffeineMax(200), 10),
            iconKey = "coffee",
            colorArgb = 0xFF8D6E63.toInt(),
        ),
        ChallengeDefinition(
            key = "water_first",
            rule = ChallengeRule.Streak(DayPredicate.WaterShare(70), 7),
            iconKey = "drop",
            colorArgb = 0xFF1E88E5.toInt(),
        ),
        ChallengeDefinition(
            key = "ocean_50",
            rule = ChallengeRule.Cumulative(50_000, 30),
            iconKey = "waves",
            colorArgb = 0xFF00897B.toInt(),
        ),
    )

    /**
     * associateBy keeps only the last definition for a repeated key, so keys in this list must
     * stay unique.
     */
    private val byKey = all.associateBy { it.key }

    /**
     * Exposes the list in catalog order.
     */
    fun getAll(): List<ChallengeDefinition> = all

    /**
     * Returns null for an unknown key, which BadgeBook.canStart treats as not startable.
     */
    fun get(key: String): ChallengeDefinition? = byKey[key]
}
