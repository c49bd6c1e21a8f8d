package com.quadevik.nuush.domain.challenge

import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.EarnedAchievement
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.domain.DaySummary
import java.time.LocalDate

/**
 * Central challenge/achievement evaluation. The fold is idempotent (it resumes after
 * [RunState.lastEvaluatedDay]). The caller persists [Result.changedRuns] and the [Result.earned]
 * rows.
 */
object ChallengeEvaluation {

    data class Result(
        val changedRuns: List<ChallengeRun>,
        val earned: List<EarnedAchievement>,
    ) {
        /**
         * Lets the caller skip persistence when nothing changed.
         */
        val isEmpty: Boolean get() = changedRuns.isEmpty() && earned.isEmpty()
    }

    /**
     * The earliest day to include in the daily summaries passed to [plan]: the earliest start day
     * among active runs, or the first log day — whichever is earlier — at or before [today]; null
     * when there's no usable history.
     */
    fun summaryStart(
        activeRuns: List<ChallengeRun>,
        firstLogDate: LocalDate?,
        today: LocalDate,
    ): LocalDate? {
        // Runs that are not ACTIVE are dropped here, so a finished run never pulls the range
        // earlier.
        val earliest = activeRuns
            .filter { it.status == RunStatus.ACTIVE }
            .map { LocalDate.ofEpochDay(it.startDay) } +
            listOfNotNull(firstLogDate)
        // A start after today gives null, meaning there are no summaries to load.
        return earliest.minOrNull()?.takeIf { !it.isAfter(today) }
    }

    /**
     * @summaries should span from the earliest relevant log/run day through [today]; [plan] does
     * not pad gaps — [ChallengeEngine] fills absent days as empty itself.
     */
    fun plan(
        runs: List<ChallengeRun>,
        summaries: List<DaySummary>,
        today: LocalDate,
        firstLogDate: LocalDate?,
        alreadyEarnedKeys: Set<String>,
        now: Long,
    ): Result {
        val changed = mutableListOf<ChallengeRun>()
        val earned = mutableListOf<EarnedAchievement>()
        for (run in runs) {
            if (run.status != RunStatus.ACTIVE) continue
            // A run whose key is missing from the catalog is left untouched and reported as
            // unchanged.
            val def = ChallengeCatalog.get(run.challengeKey) ?: continue
            val evaluated = ChallengeEngine.evaluate(run.toState(), def, summaries, today)
            val updated = run.withState(evaluated)
            // Only runs that differ from their input, compared with equals, are returned for
            // saving.
            if (updated != run) changed.add(updated)
            // Runs already completed were skipped above, so only runs completed in this pass earn
            // a row.
            if (evaluated.status == RunOutcome.COMPLETED) {
                earned.add(EarnedAchievement(key = run.challengeKey, earnedAt = now, runId = run.id))
            }
        }
        if (firstLogDate != null) {
            // Days before the first log or after today are excluded from achievement checks.
            val inHistory = summaries.filter { !it.date.isBefore(firstLogDate) && !it.date.isAfter(today) }
            AchievementCatalog.newlyEarned(inHistory, alreadyEarnedKeys).forEach {
                earned.add(EarnedAchievement(key = it.key, earnedAt = now))
            }
        }
        return Result(changed, earned)
    }
}

/** The persisted progress of a [ChallengeRun], expressed as the evaluator's own [RunState]. */
fun ChallengeRun.toState(): RunState = RunState(
    startDay = startDay,
    status = when (status) {
        // Exhaustive when with no else: a new value in either enum fails compilation until it is
        // mapped here and in withState, which must stay this mapping's inverse.
        RunStatus.ACTIVE -> RunOutcome.ACTIVE
        RunStatus.COMPLETED -> RunOutcome.COMPLETED
        RunStatus.FAILED -> RunOutcome.FAILED
        RunStatus.ABANDONED -> RunOutcome.ABANDONED
    },
    progress = progress,
    graceUsed = graceUsed,
    lastEvaluatedDay = lastEvaluatedDay,
    endedDay = endedDay,
)

/** Writes evaluator state back onto the persisted run record. */
fun ChallengeRun.withState(s: RunState): ChallengeRun = copy(
    startDay = s.startDay,
    status = when (s.status) {
        // Inverse of the toState mapping, so a round trip leaves the status unchanged.
        RunOutcome.ACTIVE -> RunStatus.ACTIVE
        RunOutcome.COMPLETED -> RunStatus.COMPLETED
        RunOutcome.FAILED -> RunStatus.FAILED
        RunOutcome.ABANDONED -> RunStatus.ABANDONED
    },
    progress = s.progress,
    graceUsed = s.graceUsed,
    lastEvaluatedDay = s.lastEvaluatedDay,
    endedDay = s.endedDay,
)
