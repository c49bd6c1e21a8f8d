package com.quadevik.nuush.domain.challenge

import com.quadevik.nuush.domain.DaySummary
import java.time.LocalDate
import kotlin.math.max

/**
 * The pure challenge evaluation engine. Given a run's [RunState], its [ChallengeDefinition], and
 * the per-day summaries from its start day onward, fold day-by-day to produce the updated state.
 *
 * Days are counted from the run's start day. Only days strictly before today are evaluated.
 */
object ChallengeEngine {

    /**
     * Evaluate [run] against [def] using [summaries] (each summary carries its own date) and
     * "today". Summaries for [today] and later are ignored.
     */
    fun evaluate(
        run: RunState,
        def: ChallengeDefinition,
        summaries: List<DaySummary>,
        today: LocalDate,
    ): RunState {
        // Completed or failed runs are terminal and come back unchanged, so re-evaluating them
        // never moves their end day.
        if (run.status != RunOutcome.ACTIVE) return run

        // If two summaries share a date, the later one in the list wins.
        val byDay = summaries.associateBy { it.date.toEpochDay() }
        val startDay = run.startDay
        val todayDay = today.toEpochDay()
        // Resume strictly after the last evaluated day, so re-running is idempotent.
        val firstDay = max(startDay, (run.lastEvaluatedDay ?: Long.MIN_VALUE) + 1)

        var s = run
        var day = firstDay
        // Today is never evaluated because it is still in progress. The loop stops on the first
        // day that completes or fails the run, leaving later days unevaluated.
        while (day < todayDay && s.status == RunOutcome.ACTIVE) {
            // A day with no summary counts as empty with zero hydration. Under Streak such a day
            // spends grace or fails the run.
            val summary = byDay[day] ?: DaySummary(LocalDate.ofEpochDay(day), 0, emptyList())
            s = step(s, def.rule, summary, day)
            day++
        }
        return s
    }

    /**
     * Advances one day without side effects. The caller must pass days in order, each exactly one
     * after the previous.
     */
    private fun step(s: RunState, rule: ChallengeRule, day: DaySummary, epochDay: Long): RunState {
        // Every evaluated day becomes the last evaluated day.
        var next = s.copy(lastEvaluatedDay = epochDay)
        when (rule) {
            is ChallengeRule.Streak -> {
                if (rule.predicate.test(day)) {
                    next = next.copy(progress = next.progress + 1)
                    // Completion lands on the day the count reaches the target. With days = 7 that
                    // is the seventh passing day; grace days in between do not reset the count.
                    if (next.progress >= rule.days) {
                        next = next.copy(status = RunOutcome.COMPLETED, endedDay = epochDay)
                    }
                } else {
                    // Failed day: spend a grace day, else fail.
                    if (next.graceUsed < rule.graceDays) {
                        // Grace accumulates over the whole run. With graceDays = 2, the third
                        // failing day fails the run.
                        next = next.copy(graceUsed = next.graceUsed + 1)
                    } else {
                        next = next.copy(status = RunOutcome.FAILED, endedDay = epochDay)
                    }
                }
            }
            is ChallengeRule.Window -> {
                // A fixed window of windowDays starting at the run's startDay,
                // regardless of gap days (the run's startDay..startDay+windowDays-1 span).
                val end = s.startDay + rule.windowDays - 1
                // With startDay 100 and windowDays 7, the end is 106, so evaluating day 107 fails
                // the run.
                if (epochDay > end) {
                    // Walked past the window without meeting the bar.
                    next = next.copy(status = RunOutcome.FAILED, endedDay = epochDay)
                } else {
                    if (rule.predicate.test(day)) next = next.copy(progress = next.progress + 1)
                    val remaining = end - epochDay
                    when {
                        next.progress >= rule.required ->
                            next = next.copy(status = RunOutcome.COMPLETED, endedDay = epochDay)
                        // With required = 5, progress 2 and 2 days remaining, 4 < 5, so the run
                        // fails now rather than at the window end.
                        next.progress + remaining < rule.required ->
                            // Can't reach the target even counting every remaining day → fail fast.
                            next = next.copy(status = RunOutcome.FAILED, endedDay = epochDay)
                    }
                }
            }
            is ChallengeRule.Cumulative -> {
                val end = s.startDay + rule.windowDays - 1
                if (epochDay > end) {
                    next = next.copy(status = RunOutcome.FAILED, endedDay = epochDay)
                } else {
                    // Progress here is millilitres, not days.
                    next = next.copy(progress = next.progress + day.hydrationMl)
                    when {
                        next.progress >= rule.ml ->
                            next = next.copy(status = RunOutcome.COMPLETED, endedDay = epochDay)
                        // Failure happens on the last window day itself, so the past-window branch
                        // is reached only if evaluation starts after the end.
                        epochDay == end ->
                            // Window end reached without hitting the target.
                            next = next.copy(status = RunOutcome.FAILED, endedDay = epochDay)
                    }
                }
            }
        }
        return next
    }

    /** Absolute progress target for [def], for the progress bar. */
    fun target(def: ChallengeDefinition): Int = when (val r = def.rule) {
        is ChallengeRule.Streak -> r.days
        is ChallengeRule.Window -> r.required
        is ChallengeRule.Cumulative -> r.ml
    }

    /** Maximum days the run may span before it is considered expired/failed. */
    fun maxDays(def: ChallengeDefinition): Int = when (val r = def.rule) {
        is ChallengeRule.Streak -> r.days + r.graceDays
        is ChallengeRule.Window -> r.windowDays
        is ChallengeRule.Cumulative -> r.windowDays
    }

    /** The allowed grace days for [def] (0 for non-streak rules). */
    fun graceDays(def: ChallengeDefinition): Int = (def.rule as? ChallengeRule.Streak)?.graceDays ?: 0

    /** The achievable run duration in days, ignoring grace days actually used. */
    fun durationDays(def: ChallengeDefinition): Int = when (val r = def.rule) {
        is ChallengeRule.Streak -> r.days
        is ChallengeRule.Window -> r.windowDays
        is ChallengeRule.Cumulative -> r.windowDays
    }

    /** The 1-based current day number of @run within its window (clamped to the plan). */
    fun currentDay(run: RunState, def: ChallengeDefinition, today: LocalDate): Int =
        dayNumber(run, def, today).coerceAtMost(plannedDays(run, def))

    /**
     * The plan length: base duration plus any grace days actually used (capped). Only Streak
     * grows as grace is spent; window/cumulative are absolute and never grow.
     */
    fun plannedDays(run: RunState, def: ChallengeDefinition): Int = when (val r = def.rule) {
        is ChallengeRule.Streak ->
            r.days + run.graceUsed.coerceAtMost(r.graceDays)
        is ChallengeRule.Window -> r.windowDays
        is ChallengeRule.Cumulative -> r.windowDays
    }

    /** Grace days still available to @run under @def (0 once all used). */
    fun graceLeft(run: RunState, def: ChallengeDefinition): Int =
        (graceDays(def) - run.graceUsed).coerceAtLeast(0)

    /**
     * Today's status under @def's rule. Cumulative has no predicate; any logged hydration today
     * counts as done.
     */
    fun todayStatus(def: ChallengeDefinition, today: DaySummary, nowMinute: Int): TodayStatus {
        val predicate = when (val r = def.rule) {
            is ChallengeRule.Streak -> r.predicate
            is ChallengeRule.Window -> r.predicate
            is ChallengeRule.Cumulative ->
                return if (today.hydrationMl > 0) TodayStatus.DONE else TodayStatus.PENDING
        }
        return when (predicate) {
            is DayPredicate.GoalMet ->
                if (predicate.test(today)) TodayStatus.DONE else TodayStatus.PENDING
            is DayPredicate.EarlyVolume -> when {
                predicate.test(today) -> TodayStatus.DONE
                // After the deadline an unmet early-volume day cannot recover, so it shows MISSED
                // instead of PENDING.
                nowMinute >= predicate.beforeMinute -> TodayStatus.MISSED
                else -> TodayStatus.PENDING
            }
            is DayPredicate.Spread ->
                if (predicate.test(today)) TodayStatus.DONE else TodayStatus.PENDING
            is DayPredicate.NoSugary -> when {
                // One sugary log marks the day missed regardless of other logs. With no logs at
                // all there is nothing to judge yet.
                today.logs.any { it.sugary } -> TodayStatus.MISSED
                today.hasLogs -> TodayStatus.DONE
                else -> TodayStatus.PENDING
            }
            is DayPredicate.CaffeineMax -> when {
                // The 1e-6 tolerance keeps a total that lands exactly on the limit through
                // floating-point rounding counted as within it.
                today.caffeineMg > predicate.mg + 1e-6 -> TodayStatus.MISSED
                today.hasLogs -> TodayStatus.DONE
                else -> TodayStatus.PENDING
            }
            is DayPredicate.WaterShare ->
                if (predicate.test(today)) TodayStatus.DONE else TodayStatus.PENDING
        }
    }

    /**
     * Fraction in [0, 1] of the absolute target reached by the displayed progress
     * ([displayProgress]). Clamps [0, 1]; 1f for a completed run. Zero target returns 0f.
     */
    fun progressFraction(
        run: RunState,
        def: ChallengeDefinition,
        today: DaySummary? = null,
        nowMinute: Int = 0,
    ): Float {
        val t = target(def)
        if (t <= 0) return 0f
        // A completed run shows full even if banked progress is below the target.
        if (run.status == RunOutcome.COMPLETED) return 1f
        return (displayProgress(run, def, today, nowMinute).toFloat() / t).coerceIn(0f, 1f)
    }

    /**
     * The display-only progress: banked [RunState.progress] plus today's contribution, capped at
     * [target]. Returns the banked progress for a run that is not active or when [today] is null.
     */
    fun displayProgress(
        run: RunState,
        def: ChallengeDefinition,
        today: DaySummary? = null,
        nowMinute: Int = 0,
    ): Int {
        if (run.status != RunOutcome.ACTIVE || today == null) return run.progress
        // A day before the run started contributes nothing.
        if (today.date.toEpochDay() < run.startDay) {
            return run.progress
        }
        val contribution = if (def.rule is ChallengeRule.Cumulative) {
            today.hydrationMl
        } else {
            // Only a DONE day counts toward progress.
            if (todayStatus(def, today, nowMinute) == TodayStatus.DONE) {
                1
            } else {
                0
            }
        }
        // With progress 6, target 7 and a DONE day, the result is 7; a further day cannot push
        // past 7.
        return (run.progress + contribution).coerceAtMost(target(def))
    }

    /** Display day number of @run within its window. */
    fun dayNumber(run: RunState, def: ChallengeDefinition, today: LocalDate): Int {
        // The start day is day 1. Days before the start clamp to 1, and days past the span clamp
        // to maxDays.
        val day = today.toEpochDay() - run.startDay + 1
        return day.coerceIn(1L, maxDays(def).toLong()).toInt()
    }
}
