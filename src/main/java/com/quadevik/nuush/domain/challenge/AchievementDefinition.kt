/*
 * Pairs an achievement key with its rule, icon key and ARGB colour.
 */
package com.quadevik.nuush.domain.challenge

data class AchievementDefinition(
    val key: String,
    val rule: AchievementRule,
    val iconKey: String,
    val colorArgb: Int,
)
