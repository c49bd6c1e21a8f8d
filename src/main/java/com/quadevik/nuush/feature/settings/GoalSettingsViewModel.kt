package com.quadevik.nuush.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.repo.LogRepository
import com.quadevik.nuush.data.repo.SettingsRepository
import com.quadevik.nuush.domain.goal.AgeRange
import com.quadevik.nuush.domain.goal.GoalCalculator
import com.quadevik.nuush.domain.goal.PregnancyStatus
import com.quadevik.nuush.domain.goal.Profile
import com.quadevik.nuush.domain.goal.Sex
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State holder for the "My goal" screen. A thin layer over [SettingsRepository]: profile and goal
 * changes are written through [SettingsRepository.update], with the goal derived by
 * [GoalCalculator] unless the user has set it manually:
 *
 *   - derived goal = GoalCalculator.calculate(profile).goalMl
 *   - manual goal  = stepper value rounded to the 50 ml step within [GOAL_MIN, GOAL_MAX]
 *   - a pregnancy status that doesn't apply to the profile is reset to NONE
 *
 * Whenever the stored goal changes it is propagated through [LogRepository.applyGoalToToday].
 * Weight and goal edits are debounced by 500 ms; pending edits are flushed when the ViewModel is
 * cleared.
 */
class GoalSettingsViewModel(private val container: AppContainer) : ViewModel() {

    private val settingsRepository: SettingsRepository = container.settingsRepository
    private val logRepository: LogRepository = container.logRepository

    /** The persisted settings (null until the first emission). */
    val settings: StateFlow<AppSettings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // --- Draft state -------------------------------------------------------------------------------

    /** Draft "My goal" while a debounced commit is pending (clamped+stepped); null otherwise. */
    private val _goalDraft = MutableStateFlow<Int?>(null)
    val goalDraft: StateFlow<Int?> = _goalDraft.asStateFlow()

    private var goalJob: Job? = null
    private var pendingWeight: WeightChange? = null
    private var weightJob: Job? = null

    // Applies a profile change and the derived goal together, off the UI thread.
    fun updateProfile(transform: (Profile) -> Profile) {
        viewModelScope.launch {
            applyProfile(transform)
        }
    }

    // Weight stepper: remember the pending value and write it through after the debounce, so a
    // burst of taps results in a single write.
    fun setWeight(kg: Int?) {
        pendingWeight = WeightChange(kg)
        weightJob?.cancel()
        weightJob = viewModelScope.launch {
            delay(DEBOUNCE_MS)
            // Cleared before the write so that onCleared does not write this weight a second time.
            pendingWeight = null
            applyProfile { it.copy(weightKg = kg) }
        }
    }

    // "My goal" stepper: draft the new value synchronously (clamped + stepped) for an immediate
    // readout, then persist after the debounce.
    fun setGoal(ml: Int) {
        // Clamping after rounding keeps the draft within bounds, e.g. 7000 becomes 5000.
        val draft = GoalCalculator.roundTo50(ml).coerceIn(GOAL_MIN, GOAL_MAX)
        _goalDraft.value = draft
        goalJob?.cancel()
        goalJob = viewModelScope.launch {
            delay(DEBOUNCE_MS)
            commitGoal(draft)
            // The draft stays visible until the write has finished, so the readout never falls
            // back to a stale stored value.
            _goalDraft.value = null
        }
    }

    fun recalculate() {
        // Drop any pending manual goal, so it can neither overwrite the recalculated goal nor be
        // flushed by onCleared.
        goalJob?.cancel()
        _goalDraft.value = null
        viewModelScope.launch {
            var old = 0
            val updated = settingsRepository.update { current ->
                old = current.goalMl
                current.copy(goalMl = GoalCalculator.calculate(current.profile).goalMl, goalManual = false)
            }
            // old is captured inside the update, so the comparison is against the value that was
            // actually replaced.
            if (updated.goalMl != old) {
                logRepository.applyGoalToToday(updated.goalMl)
            }
        }
    }

    // --- Pending flush on destroy ----------------------------------------------------------------

    /**
     * Persist any in-flight goal / weight change when the screen leaves, on the application scope
     * so it survives ViewModel teardown.
     */
    override fun onCleared() {
        // Snapshot the pending values before super.onCleared(), which cancels the debounce jobs.
        val draft = _goalDraft.value
        val pendingW = pendingWeight
        if (draft == null && pendingW == null) { super.onCleared(); return }
        // viewModelScope is already cancelled once the ViewModel is cleared, so the flush runs on
        // the application scope.
        container.appScope.launch {
            // Weight is written before the goal so that commitGoal compares the goal against the
            // value derived from the new weight.
            pendingW?.let { applyProfile { p -> p.copy(weightKg = it.kg) } }
            draft?.let { commitGoal(it) }
        }
        super.onCleared()
    }

    // --- Persistence ops (via SettingsRepository.update) -------------------------------------

    private suspend fun applyProfile(transform: (Profile) -> Profile) {
        var old = 0
        val updated = settingsRepository.update { current ->
            old = current.goalMl
            val profile = normalize(transform(current.profile))
            // A manual goal is kept as is, and only the profile changes.
            val next = if (current.goalManual) {
                current.copy(profile = profile)
            } else {
                current.copy(profile = profile, goalMl = GoalCalculator.calculate(profile).goalMl)
            }
            next
        }
        if (updated.goalMl != old) {
            logRepository.applyGoalToToday(updated.goalMl)
        }
    }

    private suspend fun commitGoal(goal: Int) {
        var old = 0
        settingsRepository.update { current ->
            old = current.goalMl
            val derived = GoalCalculator.calculate(current.profile).goalMl
            // Picking exactly the derived value switches back to automatic mode, so later profile
            // edits recompute the goal again.
            current.copy(
                goalMl = goal,
                goalManual = goal != derived,
            )
        }
        if (goal != old) {
            logRepository.applyGoalToToday(goal)
        }
    }

    // Resets the pregnancy status when it doesn't apply to the profile.
    private fun normalize(p: Profile): Profile =
        if (!pregnancyApplies(p)) p.copy(pregnancy = PregnancyStatus.NONE) else p

    companion object {
        private const val DEBOUNCE_MS = 500L
        const val GOAL_MIN = 1000
        const val GOAL_MAX = 5000
        const val GOAL_STEP = 50
        const val WEIGHT_MIN = 30
        const val WEIGHT_MAX = 250

        /**
         * False for males and for the two under-18 age ranges.
         */
        fun pregnancyApplies(p: Profile): Boolean =
            p.sex != Sex.MALE && p.ageRange != AgeRange.UNDER_14 && p.ageRange != AgeRange.TEEN_14_17
    }

    /**
     * Wrapper so that a pending change to a null weight is distinguishable from having no pending
     * change.
     */
    private class WeightChange(val kg: Int?)
}
