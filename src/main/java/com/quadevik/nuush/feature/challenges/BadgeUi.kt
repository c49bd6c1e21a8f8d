package com.quadevik.nuush.feature.challenges

import com.quadevik.nuush.domain.challenge.AchievementDefinition
import com.quadevik.nuush.domain.challenge.ChallengeDefinition
import java.time.LocalDate

/**
 * A single "badge" card. Both challenge badges and achievement badges are
 * flattened into this shape.
 */
data class BadgeUi(
    val key: String,
    val iconKey: String,
    val colorArgb: Int,
    val isChallenge: Boolean,
    val earnedDates: List<LocalDate>,
    /** Progress towards the badge, or `null` when there is none. */
    val progress: Float?,
    val challenge: ChallengeDefinition? = null,
    val achievement: AchievementDefinition? = null,
) {
    /**
     * Unlocked means at least one earned date; progress is not consulted.
     */
    val unlocked: Boolean get() = earnedDates.isNotEmpty()
    /**
     * One earning per date, so three dates give a count of 3.
     */
    val count: Int get() = earnedDates.size
}
