package com.quadevik.nuush.domain.challenge

import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.EarnedAchievement
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.data.repo.ChallengeRepository
import com.quadevik.nuush.data.repo.LogRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates challenge run evaluation, starting, restarting and abandoning.
 * Serialized with a mutex so concurrent callers cannot evaluate twice.
 */
class ChallengeService(private val container: AppContainer) {
    private val challengeRepository: ChallengeRepository get() = container.challengeRepository
    private val logRepository: LogRepository get() = container.logRepository
    private val mutex = Mutex()

    val runs: Flow<List<ChallengeRun>> get() = challengeRepository.observeRuns()
    val achievements: Flow<List<EarnedAchievement>> get() = challengeRepository.observeAchievements()
    val unseenAchievements: Flow<List<EarnedAchievement>> get() = challengeRepository.observeUnseenAchievements()

    /** Evaluates every active run against the day summaries and returns the newly earned achievements. */
    suspend fun evaluate(): List<EarnedAchievement> = mutex.withLock {
        // Today is read once so every step below uses the same day.
        val today = logRepository.clock().today()
        val active = challengeRepository.activeRuns()
        val firstLogDate = logRepository.firstLogDate()
        // A null start means there is nothing to evaluate, so no summaries are read and nothing is
        // saved.
        val from = ChallengeEvaluation.summaryStart(active, firstLogDate, today) ?: return@withLock emptyList()
        val summaries = logRepository.getDaySummaries(from, today)
        val existing = challengeRepository.getAchievements().map { it.key }.toSet()
        val plan = ChallengeEvaluation.plan(
            active,
            summaries,
            today,
            firstLogDate,
            existing,
            System.currentTimeMillis(),
        )
        if (plan.isEmpty) return@withLock emptyList()
        // Runs and achievements are saved in one call. If fewer ids come back than achievements,
        // the rest get id 0.
        val ids = challengeRepository.saveEvaluation(plan.changedRuns, plan.earned)
        // Attach the ids assigned on save to the earned achievements, in order.
        plan.earned.mapIndexed { i, achievement -> achievement.copy(id = ids.getOrElse(i) { 0L }) }
    }

    /**
     * Starts a challenge from today. One active run per challenge; returns the existing run's id if already
     * active, or null if the challenge is unknown.
     */
    suspend fun start(key: String): Long? {
        // Unknown keys are rejected before waiting on the mutex.
        ChallengeCatalog.get(key) ?: return null
        return mutex.withLock {
            // The check and the insert share one lock, so two concurrent starts for the same key
            // cannot create two active runs.
            challengeRepository.activeRuns().firstOrNull { it.challengeKey == key }?.let { return@withLock it.id }
            challengeRepository.upsertRun(
                ChallengeRun(
                    challengeKey = key,
                    startDay = logRepository.clock().today().toEpochDay(),
                ),
            )
        }
    }

    /** Starts a fresh run from today for the challenge of the given run. */
    suspend fun restart(runId: Long): Long? {
        // No lock is taken here because start takes the mutex, and a coroutine Mutex is not
        // reentrant, so nesting would deadlock. If the old run is still active, start returns that
        // run's id unchanged.
        val run = challengeRepository.getRuns().firstOrNull { it.id == runId } ?: return null
        return start(run.challengeKey)
    }

    /** Abandons an active run. */
    suspend fun abandon(runId: Long): Unit = mutex.withLock {
        val run = challengeRepository.getRuns().firstOrNull { it.id == runId } ?: return@withLock
        // Finished or already abandoned runs are left as they are, so repeat calls do nothing.
        if (run.status != RunStatus.ACTIVE) return@withLock
        challengeRepository.upsertRun(
            run.copy(status = RunStatus.ABANDONED, endedDay = logRepository.clock().today().toEpochDay()),
        )
    }

    suspend fun markSeen(ids: Collection<Long>) {
        challengeRepository.markAchievementsSeen(ids)
    }

    suspend fun markSeen(id: Long) {
        challengeRepository.markAchievementsSeen(listOf(id))
    }
}
