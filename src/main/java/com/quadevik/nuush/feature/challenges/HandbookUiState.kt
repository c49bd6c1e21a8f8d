package com.quadevik.nuush.feature.challenges

/**
 * The badge handbook: the badges you can collect. The two kinds are kept
 * apart: challenge (season) badges, and lifetime milestones whose progress
 * comes from [AchievementCatalog.progress], which is why a bar belongs to the
 * latter and not the former.
 */
data class HandbookUiState(
    val loading: Boolean = true,
    val challengeBadges: List<BadgeUi> = emptyList(),
    val milestones: List<BadgeUi> = emptyList(),
) {
    /** Every shelf position, for the "x of y collected" header. */
    val total: Int get() = challengeBadges.size + milestones.size

    /**
     * Each badge counts at most once, so this never exceeds total; zero while loading because both
     * lists start empty.
     */
    val unlocked: Int
        get() = challengeBadges.count { it.unlocked } + milestones.count { it.unlocked }
}
