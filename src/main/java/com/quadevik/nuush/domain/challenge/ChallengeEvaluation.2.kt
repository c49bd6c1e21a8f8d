package com.quadevik.nuush.domain.challenge

import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.RunStatus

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
