package com.quadevik.nuush.domain.challenge

import com.quadevik.nuush.domain.DaySummary

/** Pure predicate over one day's derived summary. */
sealed interface DayPredicate {
    fun test(day: DaySummary): Boolean

    /** ≥ [ml] of hydration logged before [beforeMinute] (logicalMinute < [beforeMinute]) in one day. */
    data class EarlyVolume(val ml: Int, val beforeMinute: Int) : DayPredicate {
        fun earlyMl(day: DaySummary): Int =
            day.logs.filter { it.logicalMinute < beforeMinute }.sumOf { it.hydrationMl }

        override fun test(day: DaySummary) = day.hasLogs && earlyMl(day) >= ml
    }

    /** Day meeting the daily hydration goal. */
    object GoalMet : DayPredicate {
        override fun test(day: DaySummary) = day.goalMet
    }

    /** A day with zero sugary drinks logged. */
    object NoSugary : DayPredicate {
        override fun test(day: DaySummary) = day.hasLogs && day.logs.none { it.sugary }
    }

    /** Total daily caffeine at or under [mg] (day with no logs does not qualify). */
    data class CaffeineMax(val mg: Int) : DayPredicate {
        /**
         * Tolerance lets a floating-point total that lands a hair over [mg] through rounding still
         * qualify.
         */
        override fun test(day: DaySummary) = day.hasLogs && day.caffeineMg <= mg + 1e-6
    }

    /** ≥ [minLogs] drinks whose logical times span ≥ [minSpanMinutes]. */
    data class Spread(val minLogs: Int, val minSpanMinutes: Int) : DayPredicate {
        fun span(day: DaySummary): Int {
            // maxOf and minOf throw on an empty list, so an empty day reports span 0.
            if (day.logs.isEmpty()) return 0
            return day.logs.maxOf { it.logicalMinute } - day.logs.minOf { it.logicalMinute }
        }

        override fun test(day: DaySummary) =
            day.hasLogs && day.logs.size >= minLogs && span(day) >= minSpanMinutes
    }

    /** Plain-water logged volume is at least [minPercent] % of the day's total volume. */
    data class WaterShare(val minPercent: Int) : DayPredicate {
        fun sharePercent(day: DaySummary): Double {
            val total = day.volumeMl
            // Avoids division by zero; such a day scores 0 and fails any positive [minPercent].
            if (total <= 0) return 0.0
            val water = day.logs.filter { it.isWater }.sumOf { it.volumeMl }
            return water * 100.0 / total
        }

        /**
         * Tolerance lets a share that rounding computes just under [minPercent] still pass.
         */
        override fun test(day: DaySummary) =
            day.hasLogs && sharePercent(day) >= minPercent - 1e-9
    }
}
