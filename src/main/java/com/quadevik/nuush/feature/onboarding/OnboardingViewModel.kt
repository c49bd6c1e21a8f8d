/*
 * Runs the onboarding flow as a single immutable OnboardingUiState held in a StateFlow. Every
 * change goes through set, which applies a transform and then mirrors the result into
 * SavedStateHandle, so restore can rebuild the same state later. Navigation moves through the
 * state's own steps list and records the direction in forward. finish snapshots the state and
 * writes it to settings. It then applies the goal to today's log and reschedules reminders, moving
 * to DONE only when all three calls have returned.
 */
package com.quadevik.nuush.feature.onboarding

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.data.repo.LogRepository
import com.quadevik.nuush.data.repo.SettingsRepository
import com.quadevik.nuush.domain.goal.ActivityLevel
import com.quadevik.nuush.domain.goal.AgeRange
import com.quadevik.nuush.domain.goal.Climate
import com.quadevik.nuush.domain.goal.GoalCalculator
import com.quadevik.nuush.domain.goal.PregnancyStatus
import com.quadevik.nuush.domain.goal.Sex
import com.quadevik.nuush.reminders.ReminderScheduler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives onboarding. Inputs are persisted into [SavedStateHandle] so a process
 * death mid-flow keeps progress.
 */
class OnboardingViewModel(
    private val settingsRepository: SettingsRepository,
    private val logRepository: LogRepository,
    private val reminderScheduler: ReminderScheduler,
    private val savedState: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /**
     * The initial value comes from restore, so a recreated ViewModel resumes from whatever persist
     * last wrote to the handle.
     */
    private val _state = MutableStateFlow(restore(savedState))
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    /**
     * Persists after the update, so the saved handle always matches the state that collectors see.
     */
    private fun set(transform: (OnboardingUiState) -> OnboardingUiState) {
        _state.update(transform)
        persist(_state.value)
    }

    // ---- navigation -----------------------------------------------------

    fun next() = set {
        val steps = it.steps
        // indexOf returns -1 when the current step is not in steps, and the range check below then
        // leaves the state unchanged.
        val i = steps.indexOf(it.step)
        // The range 0 until lastIndex excludes the final step. With five steps, index 4 stays put
        // and index 3 moves to 4.
        if (i in 0 until steps.lastIndex) it.copy(step = steps[i + 1], forward = true) else it
    }

    fun back() = set {
        val steps = it.steps
        val i = steps.indexOf(it.step)
        // i <= 0 covers both the first step and a step that is missing from the list.
        if (i <= 0) it else it.copy(step = steps[i - 1], forward = false)
    }

    fun goTo(step: OnbStep) = set {
        val steps = it.steps
        val from = steps.indexOf(it.step)
        val to = steps.indexOf(step)
        // forward is derived from the indices: going from index 5 to index 2 gives forward =
        // false. A target that is not listed, or is the current step, changes nothing.
        if (to < 0 || to == from) it else it.copy(step = step, forward = to > from)
    }

    /** Skips the current step: the intro pages jump to the name step, skipped
     *  questions get deliberate defaults before moving on. */
    fun skip() {
        // Branches on the step as it is before any default is written. next() then advances from
        // that same step.
        when (_state.value.step) {
            OnbStep.WELCOME_LOG, OnbStep.WELCOME_REMIND, OnbStep.WELCOME_FUN, OnbStep.PRIVACY ->
                set { it.copy(step = OnbStep.NAME, forward = true) }
            OnbStep.NAME -> {
                set { it.copy(nameText = "") }
                next()
            }
            // adjustedGoal is cleared because skipping the weight changes the inputs the computed
            // goal depends on.
            OnbStep.WEIGHT -> { set { it.copy(weightText = "", weightSkipped = true, adjustedGoal = null) }; next() }
            OnbStep.SEX -> { setSex(Sex.UNSPECIFIED); next() }
            OnbStep.AGE -> { setAge(AgeRange.ADULT_18_64); next() }
            OnbStep.ACTIVITY -> { setActivity(ActivityLevel.LIGHT); next() }
            OnbStep.CLIMATE -> { setClimate(Climate.TEMPERATE); next() }
            OnbStep.PREGNANCY -> { setPregnancy(PregnancyStatus.NONE); next() }
            // Defaults are minutes since midnight: 7 * 60 = 420 and 23 * 60 = 1380.
            OnbStep.DAY -> { set { it.copy(wakeMinute = 7 * 60, sleepMinute = 23 * 60) }; next() }
            else -> next()
        }
    }

    // ---- inputs ---------------------------------------------------------

    fun setNameText(text: String) = set { it.copy(nameText = text.replace('\n', ' ').take(32)) }

    fun setWeightText(text: String) = set {
        // Whitespace is removed before truncating. For example, " 7 2.5 " becomes "72.5".
        val clean = text.filter { !it.isWhitespace() }.take(4) // at most four characters
        // Typing a weight undoes an earlier skip, and it drops any manual goal because the
        // computed goal changes.
        it.copy(weightText = clean, weightSkipped = false, adjustedGoal = null)
    }

    fun setWeightSkipped(skipped: Boolean) = set { it.copy(weightSkipped = skipped, adjustedGoal = null) }

    fun setSex(sex: Sex) = set { it.copy(sex = sex, adjustedGoal = null) }

    fun setAge(age: AgeRange) = set { it.copy(ageRange = age, adjustedGoal = null) }

    fun setActivity(level: ActivityLevel) = set { it.copy(activity = level, adjustedGoal = null) }

    fun setClimate(climate: Climate) = set { it.copy(climate = climate, adjustedGoal = null) }

    fun setPregnancy(status: PregnancyStatus) = set { it.copy(pregnancy = status, adjustedGoal = null) }

    /**
     * floorMod wraps any input into 0..1439. For example, -30 becomes 1410 and 1500 becomes 60.
     */
    fun setWake(minute: Int) = set { it.copy(wakeMinute = Math.floorMod(minute, 1440)) }

    fun setSleep(minute: Int) = set { it.copy(sleepMinute = Math.floorMod(minute, 1440)) }

    /** Manual override — rounds to 50 ml and clamps to 1000–5000 ml. */
    fun setAdjustedGoal(ml: Int) = set {
        val clamped = GoalCalculator.roundTo50(ml).coerceIn(1000, 5000)
        // A value equal to the computed goal is stored as null, so finish does not mark it as
        // manual.
        it.copy(adjustedGoal = if (clamped == it.goalResult.goalMl) null else clamped)
    }

    fun resetGoal() = set { it.copy(adjustedGoal = null) }

    fun setReminders(enabled: Boolean) = set {
        // Enabling reminders clears the denied flag. Disabling them keeps whatever the last
        // permission result set.
        it.copy(remindersEnabled = enabled, permissionDenied = if (enabled) false else it.permissionDenied)
    }

    fun onPermissionResult(granted: Boolean) = set {
        // A denial switches reminders off and records the denial in a single update.
        it.copy(remindersEnabled = granted, permissionDenied = !granted)
    }

    // ---- finish ---------------------------------------------------------

    /**
     * Commit settings, seed today's goal, schedule reminders. Ignored while a
     * previous call is still [OnboardingUiState.finishing]. On failure the flow
     * stays on the current step with the save error flag set.
     */
    fun finish() {
        // The coroutine works from this snapshot, so edits made after the tap are not saved by
        // this call.
        val s = _state.value
        if (s.finishing) return // double-tap guard
        set { it.copy(finishing = true, saveFailed = false) }
        viewModelScope.launch {
            try {
                val goal = s.goalMl
                // goalManual is true only when the state's goalMl differs from the calculator's
                // result.
                val overridden = goal != s.goalResult.goalMl
                // Starts from the current settings, so fields not listed here are kept. Any
                // reminder pause is cleared by setting pausedUntil to 0.
                settingsRepository.update { cur ->
                    cur.copy(
                        onboardingDone = true,
                        userName = s.name,
                        profile = s.profile,
                        goalMl = goal,
                        goalManual = overridden,
                        wakeMinute = s.wakeMinute,
                        sleepMinute = s.sleepMinute,
                        reminders = cur.reminders.copy(enabled = s.remindersEnabled, pausedUntil = 0L),
                    )
                }
                logRepository.applyGoalToToday(goal)
                reminderScheduler.reschedule()
                // DONE is set only after the settings write, the goal application and the
                // rescheduling have all returned without throwing.
                set { it.copy(step = OnbStep.DONE, forward = true, finishing = false) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported as a save
                // failure.
                throw e
            } catch (e: Exception) {
                // Keep the flow put and let the user retry.
                set { it.copy(finishing = false, saveFailed = true) }
            }
        }
    }

    // ---- persistence ----------------------------------------------------

    private fun persist(s: OnboardingUiState) {
        persist(savedState, s)
    }

    private companion object {
        /**
         * Each key holds one field. Enums are stored by name, so renaming an enum constant makes
         * its saved value fall back to the default.
         */
        const val K_STEP = "onb_step"
        const val K_NAME = "onb_name"
        const val K_SEX = "onb_sex"
        const val K_AGE = "onb_age"
        const val K_ACTIVITY = "onb_activity"
        const val K_CLIMATE = "onb_climate"
        const val K_PREGNANCY = "onb_pregnancy"
        const val K_WEIGHT = "onb_weight"
        const val K_WEIGHT_SKIPPED = "onb_weight_skipped"
        const val K_WAKE = "onb_wake"
        const val K_SLEEP = "onb_sleep"
        const val K_GOAL = "onb_goal"
        const val K_REMINDERS = "onb_reminders"

        /**
         * A missing key, or a stored name that matches no constant, yields the default.
         */
        inline fun <reified E : Enum<E>> SavedStateHandle.enumOr(key: String, default: E): E =
            get<String>(key)?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default

        fun restore(h: SavedStateHandle): OnboardingUiState {
            val d = OnboardingUiState()
            // A saved DONE step is resumed on REMINDERS instead.
            val step = h.get<String>(K_STEP)?.let { n -> OnbStep.values().firstOrNull { it.name == n } } ?: d.step
            val safeStep = if (step == OnbStep.DONE) OnbStep.REMINDERS else step
            return d.copy(
                step = safeStep,
                nameText = h.get<String>(K_NAME) ?: d.nameText,
                sex = h.enumOr(K_SEX, d.sex),
                ageRange = h.enumOr(K_AGE, d.ageRange),
                activity = h.enumOr(K_ACTIVITY, d.activity),
                climate = h.enumOr(K_CLIMATE, d.climate),
                pregnancy = h.enumOr(K_PREGNANCY, d.pregnancy),
                weightText = h.get<String>(K_WEIGHT) ?: d.weightText,
                weightSkipped = h.get<Boolean>(K_WEIGHT_SKIPPED) ?: d.weightSkipped,
                wakeMinute = h.get<Int>(K_WAKE) ?: d.wakeMinute,
                sleepMinute = h.get<Int>(K_SLEEP) ?: d.sleepMinute,
                adjustedGoal = h.get<Int>(K_GOAL)?.takeIf { it > 0 },
                remindersEnabled = h.get<Boolean>(K_REMINDERS) ?: d.remindersEnabled,
            )
        }

        fun persist(h: SavedStateHandle, s: OnboardingUiState) {
            // Every field is rewritten on each call, including unchanged ones. The keys match the
            // reads in restore one for one.
            h[K_STEP] = s.step.name
            h[K_NAME] = s.nameText
            h[K_SEX] = s.sex.name
            h[K_AGE] = s.ageRange.name
            h[K_ACTIVITY] = s.activity.name
            h[K_CLIMATE] = s.climate.name
            h[K_PREGNANCY] = s.pregnancy.name
            h[K_WEIGHT] = s.weightText
            h[K_WEIGHT_SKIPPED] = s.weightSkipped
            h[K_WAKE] = s.wakeMinute
            h[K_SLEEP] = s.sleepMinute
            // The saved handle gets 0 instead of null. restore's takeIf { it > 0 } turns it back
            // into null.
            h[K_GOAL] = s.adjustedGoal ?: 0
            h[K_REMINDERS] = s.remindersEnabled
        }
    }
}
