package com.quadevik.nuush.domain.challenge

import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.EarnedAchievement
import com.quadevik.nuush.data.model.RunStatus
import java.time.LocalDate

/** Pure helpers for badge earned dates and challenge start gating (duplicate runs). */
object BadgeBook {

    /**
     * Dates a badge [key] was earned (newest first). Prefers the raising run's [ChallengeRun.endedDay];
     * falls back to [logicalDateOf] of [EarnedAchievement.earnedAt] otherwise.
     */
    fun earnedDates(
        key: String,
        achievements: List<EarnedAchievement>,
        runsById: Map<Long, ChallengeRun>,
        logicalDateOf: (Long) -> LocalDate,
    ): List<LocalDate> =
        achievements
            .filter { it.key == key }
            .map { achievement ->
                val run = achievement.runId?.let { runsById[it] }
                // endedDay is an epoch-day count. logicalDateOf is used when runId is null, the
                // run is not in runsById, or it has no endedDay. Each earned record yields one
                // date, so repeats of a key appear more than once.
                run?.endedDay?.let(LocalDate::ofEpochDay) ?: logicalDateOf(achievement.earnedAt)
            }
            .sortedDescending()

    /**
     * Whether a new run of [key] may be started: the key must exist in the catalog and have **no**
     * `ACTIVE` run already. Runs in other states allow a fresh attempt.
     */
    fun canStart(key: String, runs: List<ChallengeRun>): Boolean =
        ChallengeCatalog.get(key) != null &&
            runs.none { it.challengeKey == key && it.status == RunStatus.ACTIVE }
}
