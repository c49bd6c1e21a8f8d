/*
 * Holds the challenges screen state; a fresh instance starts loading, with empty lists and no
 * badges unlocked.
 */
package com.quadevik.nuush.feature.challenges

import com.quadevik.nuush.domain.challenge.AchievementCatalog
import com.quadevik.nuush.domain.challenge.ChallengeCatalog

/**
 * badgesTotal defaults to the two catalog sizes summed, so 10 challenges plus 5 achievements gives
 * 15.
 */
data class ChallengesUiState(
    val loading: Boolean = true,
    val active: List<ActiveRunUi> = emptyList(),
    val catalog: List<CatalogItemUi> = emptyList(),
    val recent: List<FinishedRunUi> = emptyList(),
    val badgesUnlocked: Int = 0,
    val badgesTotal: Int = ChallengeCatalog.getAll().size + AchievementCatalog.getAll().size,
)
