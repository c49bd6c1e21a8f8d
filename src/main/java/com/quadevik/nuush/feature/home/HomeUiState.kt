/*
 * Holds everything the Home screen renders for one logical day. Totals, the effective goal and
 * progress are recomputed from the raw logs, goal and settings each time they are read, so copies
 * of the state never carry stale sums.
 */
package com.quadevik.nuush.feature.home

import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import java.time.LocalDate

data class HomeUiState(
    val loaded: Boolean = false,
    val today: LocalDate = LocalDate.now(),
    val clock: DayClock = DayClock(),
    val settings: AppSettings = AppSettings(),
    val cups: List<Cup> = emptyList(),
    val drinks: List<Drink> = emptyList(),
    val drinksById: Map<Long, Drink> = emptyMap(),
    val logs: List<DrinkLog> = emptyList(),
    val goal: DayGoal? = null,
    val lastLogAt: Long? = null,
    val nextReminderAt: Long? = null,
    val selectedDrinkId: Long? = null,
    val selectedCup: Cup? = null,
    val challenges: List<ActiveChallenge> = emptyList(),
) {
    /**
     * Null when no drink is selected or when the selected id has no entry in drinksById.
     */
    val selectedDrink: Drink? get() = selectedDrinkId?.let { drinksById[it] }

    /**
     * Without a selected cup, the quick log uses DEFAULT_QUICK_ML (250 ml).
     */
    val quickVolumeMl: Int get() = selectedCup?.volumeMl ?: DEFAULT_QUICK_ML

    /**
     * A stored day goal's effective amount overrides the settings goal; for example, a day goal of
     * 2400 wins over a settings goal of 2000.
     */
    val goalMl: Int get() = goal?.effectiveGoalMl ?: settings.goalMl

    val hydrationMl: Int get() = logs.sumOf { it.hydrationMl }

    val caffeineMg: Double get() = logs.sumOf { it.caffeineMg }

    /** Share of the day's goal reached so far; may exceed 1. */
    val progress: Float get() = if (goalMl > 0) hydrationMl.toFloat() / goalMl else 0f

    /**
     * A goal of 0 or less never counts as met, matching progress returning 0 in that case.
     */
    val goalMet: Boolean get() = goalMl > 0 && hydrationMl >= goalMl
}
