/*
 * Exposes the badge handbook as a StateFlow that merges challenge runs, earned achievements, the
 * repository clock and lifetime totals. The totals flow switches first on the first logged date
 * and then on today, so day summaries are queried again whenever either changes. Each merged value
 * maps every catalog season and milestone rule to a BadgeUi with earned dates from BadgeBook, and
 * only milestones get a progress value.
 */
package com.quadevik.nuush.feature.challenges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.repo.LogRepository
import com.quadevik.nuush.domain.challenge.AchievementCatalog
import com.quadevik.nuush.domain.challenge.BadgeBook
import com.quadevik.nuush.domain.challenge.ChallengeCatalog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.time.LocalDate

/** Builds the handbook: every badge in the game and whether you've earned it. */
class HandbookViewModel(container: AppContainer) : ViewModel() {

    private val logRepository: LogRepository = container.logRepository

    // The lifetime totals the milestone shelf measures against, counted from
    // the first logged day up to today.
    private val totals: Flow<AchievementCatalog.Totals> =
        logRepository.observeFirstLogDate().flatMapLatest { firstDate ->
            if (firstDate == null) {
                // With no logged day yet, milestone progress is measured against zero totals
                // instead of waiting for data.
                flowOf(AchievementCatalog.Totals(0, 0, 0L))
            } else {
                // flatMapLatest cancels the previous summary query each time today emits a new
                // date.
                container.today.flatMapLatest { today ->
                    if (firstDate.isAfter(today)) {
                        // A first log date later than today would give an inverted range, so zero
                        // totals are emitted instead.
                        flowOf(AchievementCatalog.Totals(0, 0, 0L))
                    } else {
                        // The range includes both firstDate and today, and each new summary list
                        // is turned into totals again.
                        logRepository.observeDaySummaries(firstDate, today).map { days ->
                            AchievementCatalog.totals(days)
                        }
                    }
                }
            }
        }

    /**
     * combine emits only after all four sources have emitted once; until then subscribers see the
     * default state with loading true, and sharing stops five seconds after the last subscriber
     * leaves.
     */
    val state: StateFlow<HandbookUiState> =
        combine(
            container.challengeService.runs,
            container.challengeService.achievements,
            logRepository.clockFlow,
            totals,
        ) { runs, achievements, clock, totals ->
            val byId = runs.associateBy { it.id }
            // Earned timestamps are turned into dates with the current clock, so a clock change
            // emits a new state.
            val date: (Long) -> LocalDate = { millis -> clock.logicalDate(millis) }
            // Every season in the catalog, earned or not, in catalog order.
            val challengeBadges = ChallengeCatalog.getAll().map { challenge ->
                BadgeUi(
                    key = challenge.key,
                    iconKey = challenge.iconKey,
                    colorArgb = challenge.colorArgb,
                    isChallenge = true,
                    earnedDates = BadgeBook.earnedDates(challenge.key, achievements, byId, date),
                    progress = null,
                    challenge = challenge,
                )
            }
            // loading turns false only here, on the first merged value.
            HandbookUiState(
                loading = false,
                challengeBadges = challengeBadges,
                milestones = AchievementCatalog.getAll().map { rule ->
                    BadgeUi(
                        key = rule.key,
                        iconKey = rule.iconKey,
                        colorArgb = rule.colorArgb,
                        isChallenge = false,
                        earnedDates = BadgeBook.earnedDates(rule.key, achievements, byId, date),
                        // Milestones show how far along the lifetime totals are.
                        progress = AchievementCatalog.progress(rule.rule, totals),
                        achievement = rule,
                    )
                },
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = HandbookUiState(),
        )
}
