/*
 * Holds the onboarding wizard's raw inputs and computes every other value on read. The derived
 * values are getters, so a copy with one changed field updates them all. Weight text goes through
 * parsedWeight and weightKg into profile, then goalResult and goalMl, where adjustedGoal can
 * replace the calculated goal.
 */
package com.quadevik.nuush.feature.onboarding

import com.quadevik.nuush.core.text.Digits
import com.quadevik.nuush.core.text.Names
import com.quadevik.nuush.domain.goal.ActivityLevel
import com.quadevik.nuush.domain.goal.AgeRange
import com.quadevik.nuush.domain.goal.Climate
import com.quadevik.nuush.domain.goal.GoalCalculator
import com.quadevik.nuush.domain.goal.GoalResult
import com.quadevik.nuush.domain.goal.PregnancyStatus
import com.quadevik.nuush.domain.goal.Profile
import com.quadevik.nuush.domain.goal.Sex

/**
 * Immutable wizard state. [steps] drops the pregnancy step when it doesn't apply, and
 * [index] is the position of the current step within it. Navigation direction rides along
 * in [forward].
 */
data class OnboardingUiState(
    val step: OnbStep = OnbStep.LANGUAGE,
    val forward: Boolean = true,

    val nameText: String = "",
    val sex: Sex = Sex.UNSPECIFIED,
    val ageRange: AgeRange = AgeRange.ADULT_18_64,
    val activity: ActivityLevel = ActivityLevel.LIGHT,
    val climate: Climate = Climate.TEMPERATE,
    val pregnancy: PregnancyStatus = PregnancyStatus.NONE,

    val weightText: String = "",
    val weightSkipped: Boolean = false,

    val wakeMinute: Int = 7 * 60,
    val sleepMinute: Int = 23 * 60,
    val adjustedGoal: Int? = null,

    val remindersEnabled: Boolean = false,
    val permissionDenied: Boolean = false,

    val finishing: Boolean = false,
    val saveFailed: Boolean = false,
) {
    val name: String get() = Names.clean(nameText)
    val parsedWeight: Int? get() = Digits.parseInt(weightText)
    /**
     * Blank or skipped weight is never flagged invalid, yet weightKg is null for both. For
     * example, "300" parses to 300, which is outside 30..250, so the field is flagged invalid and
     * weightKg is null.
     */
    val weightInvalid: Boolean
        get() = !weightSkipped && weightText.isNotBlank() &&
            (parsedWeight == null || parsedWeight !in WEIGHT_MIN..WEIGHT_MAX)
    val weightKg: Int? get() = if (weightSkipped) null else parsedWeight?.takeIf { it in WEIGHT_MIN..WEIGHT_MAX }

    /**
     * When this is false, profile forces PregnancyStatus.NONE. A pregnancy choice made earlier
     * then has no effect on the goal after sex changes to MALE or the age range changes.
     */
    val showPregnancy: Boolean get() = sex != Sex.MALE && ageRange == AgeRange.ADULT_18_64

    val profile: Profile
        get() = Profile(
            weightKg = weightKg,
            sex = sex,
            ageRange = ageRange,
            activity = activity,
            climate = climate,
            pregnancy = if (showPregnancy) pregnancy else PregnancyStatus.NONE,
        )

    /** The breakdown calculated from the current profile. */
    val goalResult: GoalResult get() = GoalCalculator.calculate(profile)

    /** Final goal: the user's slider value wins; otherwise the calculated target. */
    val goalMl: Int get() = adjustedGoal ?: goalResult.goalMl

    val steps: List<OnbStep> get() = OnbStep.entries.filter { it != OnbStep.PREGNANCY || showPregnancy }
    /**
     * If step is PREGNANCY but that step has been filtered out, indexOf returns -1, and this
     * clamps it to 0.
     */
    val index: Int get() = steps.indexOf(step).coerceAtLeast(0)

    /**
     * Each of these four steps is in OnbStep.entries and is never filtered out of steps.
     */
    val isIntro: Boolean get() = step in INTRO_STEPS

    companion object {
        val INTRO_STEPS = listOf(
            OnbStep.WELCOME_LOG,
            OnbStep.WELCOME_REMIND,
            OnbStep.WELCOME_FUN,
            OnbStep.PRIVACY,
        )

        const val WEIGHT_MIN = 30
        const val WEIGHT_MAX = 250
        const val SLIDER_MIN = 30
        const val SLIDER_MAX = 200
        const val GOAL_MIN = 1000
        const val GOAL_MAX = 5000
        const val GOAL_STEP = 50
    }
}
