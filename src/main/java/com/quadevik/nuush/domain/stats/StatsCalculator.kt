package com.quadevik.nuush.domain.stats

import com.quadevik.nuush.domain.DaySummary
import com.quadevik.nuush.domain.LogPoint
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Pure summary math over [DaySummary]/[LogPoint] snapshots.
 */
object StatsCalculator {
    private const val MINUTES_PER_DAY = 24 * 60

    /** The selected-unit amount represented by one persisted entry. */
    fun amount(log: LogPoint, metric: Metric): Int = when (metric) {
        Metric.VOLUME -> log.volumeMl
        Metric.HYDRATION -> log.hydrationMl
    }

    /** Clock hour from a logical minute. */
    fun clockHour(logicalMinute: Int): Int = logicalMinute.floorMod(MINUTES_PER_DAY) / 60

    /** Stable product order: most drunk first in the given metric, ties by drink id. */
    fun drinkOrder(summaries: List<DaySummary>, metric: Metric = Metric.HYDRATION): List<Long> {
        val totals = summaries.flatMap(DaySummary::logs).totalsByDrink(metric)
        return totals.entries
            .sortedWith(compareByDescending<Map.Entry<Long, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
    }

    /**
     * A logical day's hourly buckets, starting at the clock hour of [dayStartMinute].
     */
    fun hourly(
        day: DaySummary?,
        dayStartMinute: Int,
        metric: Metric = Metric.HYDRATION,
        order: List<Long> = day?.let { drinkOrder(listOf(it), metric) }.orEmpty(),
    ): List<ChartBucket> {
        val normalizedStart = dayStartMinute.floorMod(MINUTES_PER_DAY)
        val startHour = normalizedStart / 60
        val bucketCount = hourlyBucketCount(normalizedStart)
        val grouped = day?.logs.orEmpty().groupBy { hourIndex(it.logicalMinute, normalizedStart) }
        // hour wraps at 24, so with 25 buckets the first and last share a clock hour.
        return (0 until bucketCount).map { index ->
            ChartBucket(
                hour = (startHour + index) % 24,
                date = day?.date,
                segments = segments(grouped[index].orEmpty(), metric, order),
            )
        }
    }

    /** A day starting on the hour gives 24 clock-hour buckets; a start within an hour needs 25. */
    fun hourlyBucketCount(dayStartMinute: Int): Int =
        if (dayStartMinute.floorMod(MINUTES_PER_DAY) % 60 == 0) 24 else 25

    /** Bucket index inside one logical day, preserving chronological order across midnight. */
    fun hourIndex(logicalMinute: Int, dayStartMinute: Int): Int {
        val start = dayStartMinute.floorMod(MINUTES_PER_DAY)
        val startHour = start / 60
        var minute = logicalMinute
        // Shifts the minute once in each direction into [start, start + 1440), so after-midnight
        // minutes sort after the start. With start 05:30 (330), minute 60 becomes 1500 and lands
        // in bucket (1500 - 300) / 60 = 20.
        if (minute < start) minute += MINUTES_PER_DAY
        if (minute >= start + MINUTES_PER_DAY) minute -= MINUTES_PER_DAY
        // Counting from the start hour, not the start minute, puts 05:29 of the next morning in
        // bucket 24. That is why an off-the-hour start needs 25 buckets. The clamp keeps minutes
        // that are still out of range in the first or last bucket.
        return ((minute - startHour * 60) / 60).coerceIn(0, hourlyBucketCount(start) - 1)
    }

    /** One bucket per summary in the supplied order; days after [today] are marked future and left empty. */
    fun daily(
        summaries: List<DaySummary>,
        today: LocalDate,
        metric: Metric = Metric.HYDRATION,
        order: List<Long> = drinkOrder(summaries, metric),
    ): List<ChartBucket> = summaries.map { summary ->
        val future = summary.date.isAfter(today)
        ChartBucket(
            date = summary.date,
            segments = if (future) emptyList() else segments(summary.logs, metric, order),
            goalMl = summary.goalMl,
            isFuture = future,
        )
    }

    data class AxisScale(val max: Int, val step: Int) {
        val ticks: List<Int> get() = (0..max step step).toList()
    }

    /**
     * A "nice" gridline scale for a bar chart's Y axis.
     *
     * The step is the smallest of 1, 2, 2.5 and 5 times a power of ten that is a whole number and
     * covers the larger of [maxValue] and [goalMl] in at most [targetTicks] + 1 intervals. The
     * axis maximum is the highest tick.
     */
    fun axisScale(maxValue: Int, goalMl: Int = 0, targetTicks: Int = 4): AxisScale {
        // The goal must fit under the axis too; clamp to 1 so an all-zero axis still has a valid scale.
        val top = maxOf(maxValue, goalMl, 1)
        val maxIntervals = targetTicks.coerceAtLeast(1) + 1
        var magnitude = 1L
        // Ends once a step reaches top, because a single interval then suffices.
        while (true) {
            for (multiple in listOf(1.0, 2.0, 2.5, 5.0)) {
                val raw = multiple * magnitude
                // Only whole-number steps are used (2.5 is skipped at magnitude 1).
                val step = raw.toLong()
                if (raw != step.toDouble()) continue
                // Ceiling division in Long. With top 2300 and 5 allowed intervals, steps up to 250
                // need too many intervals, and 500 gives 5, so the scale is max 2500, step 500.
                val intervals = (top + step - 1) / step
                if (intervals <= maxIntervals.toLong()) {
                    return AxisScale(max = (intervals * step).toInt(), step = step.toInt())
                }
            }
            magnitude *= 10
        }
    }

    /** The selected-unit total for one day. */
    fun dayAmount(day: DaySummary, metric: Metric): Int = when (metric) {
        Metric.VOLUME -> day.volumeMl
        Metric.HYDRATION -> day.hydrationMl
    }

    /** Drink ledger rows, largest before smallest. */
    fun shares(summaries: List<DaySummary>, metric: Metric = Metric.VOLUME): List<DrinkShare> {
        val totals = summaries.flatMap(DaySummary::logs)
            .totalsByDrink(metric)
            .filterValues { it > 0 }
        val total = totals.values.sum()
        // An empty ledger returns early, so the share division never divides by zero.
        if (total <= 0) return emptyList()
        return totals.entries
            .sortedWith(compareByDescending<Map.Entry<Long, Int>> { it.value }.thenBy { it.key })
            .map { (drinkId, value) -> DrinkShare(drinkId, value, value.toFloat() / total) }
    }

    fun insights(
        summaries: List<DaySummary>,
        today: LocalDate,
        metric: Metric = Metric.HYDRATION,
        /** Days before this date are left out of goal counts and averages. */
        countFrom: LocalDate? = null,
    ): Insights {
        // Future days are excluded everywhere. countFrom only narrows averages and goal counts;
        // totals, best day and peak hour still use every completed day.
        val completed = summaries.filter { !it.date.isAfter(today) }
        val countable = completed.filter { countFrom == null || !it.date.isBefore(countFrom) }
        // Past days always count; today only once its goal is met.
        val closed = countable
            .filter { it.date.isBefore(today) || it.goalMet }
        // With no past day and today's goal not yet met, average over the countable days instead.
        val averageDays = closed.ifEmpty { countable }
        val logs = completed.flatMap(DaySummary::logs)

        val recordedDays = averageDays.size
        val totalAmount = averageDays.sumOf { dayAmount(it, metric) }
        val goalMetDays = closed.count(DaySummary::goalMet)
        // roundToInt rounds halves up: 1500 and 1501 over 2 days average 1501.
        val averageAmount = if (recordedDays == 0) 0 else (totalAmount.toDouble() / recordedDays).roundToInt()
        val hourTotals = IntArray(24)
        for (log in logs) hourTotals[clockHour(log.logicalMinute)] += amount(log, metric)
        // maxByOrNull keeps the first maximum, so ties give the earliest clock hour.
        return Insights(
            daysCounted = recordedDays,
            totalVolumeMl = completed.sumOf { it.volumeMl },
            totalHydrationMl = completed.sumOf { it.hydrationMl },
            dailyAverageMl = averageAmount,
            goalHitDays = goalMetDays,
            goalRateDays = closed.size,
            goalHitRate = if (closed.isEmpty()) null else goalMetDays.toFloat() / closed.size,
            bestDay = completed.filter(DaySummary::hasLogs)
                .maxWithOrNull(compareBy<DaySummary> { dayAmount(it, metric) }.thenBy { it.date })
                ?.date,
            bestDayMl = completed.filter(DaySummary::hasLogs)
                .maxOfOrNull { dayAmount(it, metric) } ?: 0,
            avgCaffeineMg = if (recordedDays == 0) 0.0 else averageDays.sumOf { it.caffeineMg } / recordedDays,
            totalCaffeineMg = completed.sumOf { it.caffeineMg },
            mostActiveHour = if (logs.isEmpty()) null else hourTotals.indices.maxByOrNull { hourTotals[it] },
            logCount = logs.size,
        )
    }

    /** Consecutive goal-met days, requiring every calendar date in the run. */
    fun streaks(summaries: List<DaySummary>, today: LocalDate): Streaks {
        val met = summaries
            .filter { !it.date.isAfter(today) && it.goalMet }
            .mapTo(sortedSetOf()) { it.date.toEpochDay() }
        var longest = 0
        var run = 0
        var previous: Long? = null
        for (day in met) {
            // The sorted set holds each epoch day once in ascending order, so a run grows only on
            // consecutive dates.
            run = if (previous != null && day == previous + 1) run + 1 else 1
            if (run > longest) longest = run
            previous = day
        }
        var current = 0
        var day = today.toEpochDay()
        // A today whose goal is not met yet does not break the streak; counting starts from
        // yesterday instead.
        if (day !in met) day -= 1
        while (day in met) {
            current++
            day--
        }
        return Streaks(current = current, longest = longest)
    }

    /** Most-used positive goal, with the later-listed goal as the tie-breaker. */
    fun typicalGoal(summaries: List<DaySummary>, today: LocalDate): Int {
        val relevant = summaries.filter { !it.date.isAfter(today) && it.goalMl > 0 }
        // With no past or present positive goal, falls back to the first positive goal even on a
        // future day.
        if (relevant.isEmpty()) return summaries.firstOrNull { it.goalMl > 0 }?.goalMl ?: 0
        val counts = relevant.groupingBy { it.goalMl }.eachCount()
        // associate keeps the last index per goal, so on equal counts the later-listed goal wins.
        val recentRank = relevant.withIndex().associate { (index, day) -> day.goalMl to index }
        // relevant is non-empty here, so counts has a key and the result is never null.
        return counts.keys.maxWithOrNull(
            compareBy<Int> { counts.getValue(it) }.thenBy { recentRank.getValue(it) },
        )!!
    }

    private fun List<LogPoint>.totalsByDrink(metric: Metric): Map<Long, Int> =
        groupBy { it.drinkId }.mapValues { (_, rows) -> rows.sumOf { amount(it, metric) } }

    private fun segments(
        logs: List<LogPoint>,
        metric: Metric,
        order: List<Long>,
    ): List<Segment> {
        if (logs.isEmpty()) return emptyList()
        val totals = logs.totalsByDrink(metric).filterValues { it > 0 }
        val position = order.withIndex().associate { (index, id) -> id to index }
        return totals.entries
            .sortedWith(compareBy<Map.Entry<Long, Int>> { position[it.key] ?: Int.MAX_VALUE }.thenBy { it.key })
            .map { (drinkId, value) -> Segment(drinkId, value) }
    }

}

/**
 * Maps any Int into 0 until modulus, including negatives: -30 floorMod 1440 is (-30 + 1440) % 1440
 * = 1410, i.e. 23:30.
 */
private fun Int.floorMod(modulus: Int): Int = ((this % modulus) + modulus) % modulus
