/*
 * Holds what one day's detail view needs and derives every total on each read, so nothing here is
 * cached: the goal comes from the day's goal or else the settings, and hydration, volume, caffeine
 * and the per-drink breakdown are summed from logs.
 */
package com.quadevik.nuush.feature.history

import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog

import java.time.LocalDate

/**
 * State for one selected date.
 */
data class DayDetailUiState(
    val loaded: Boolean = false,
    val date: LocalDate,
    val today: LocalDate = LocalDate.now(),
    val clock: DayClock = DayClock(),
    val settings: AppSettings = AppSettings(),
    val goal: DayGoal? = null,
    val logs: List<DrinkLog> = emptyList(),
    val cups: List<Cup> = emptyList(),
    val drinks: List<Drink> = emptyList(),
    val drinksById: Map<Long, Drink> = emptyMap(),
) {
    /**
     * A day-specific goal's effectiveGoalMl wins; with no goal, settings.goalMl applies.
     */
    val goalMl: Int get() = goal?.effectiveGoalMl ?: settings.goalMl

    val hydrationMl: Int get() = logs.sumOf { it.hydrationMl }

    val volumeMl: Int get() = logs.sumOf { it.volumeMl }

    val caffeineMg: Double get() = logs.sumOf { it.caffeineMg }

    /**
     * Not clamped: 3000 ml against a 2000 ml goal gives 1.5, while a zero or negative goal yields
     * 0 instead of dividing by zero.
     */
    val progress: Float
        get() = if (goalMl <= 0) 0f else hydrationMl.toFloat() / goalMl

    /**
     * A goal of zero or less never counts as met, even with hydration logged.
     */
    val goalMet: Boolean get() = goalMl > 0 && hydrationMl >= goalMl

    val isToday: Boolean get() = date == today

    /**
     * Compares with the stored today rather than the live clock, so the result stays fixed until a
     * new state replaces this one.
     */
    val isFuture: Boolean get() = date.isAfter(today)

    /** Per-drink volume, hydration and count, largest volume first. */
    val breakdown: List<DrinkTotal>
        get() = logs.groupBy { it.drinkId }
            .map { (drinkId, group) ->
                DrinkTotal(
                    drinkId = drinkId,
                    volumeMl = group.sumOf { it.volumeMl },
                    hydrationMl = group.sumOf { it.hydrationMl },
                    count = group.size,
                )
            }
            .sortedByDescending { it.volumeMl }
}
