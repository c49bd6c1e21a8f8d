package com.quadevik.nuush.domain.goal

import kotlin.math.roundToInt

/**
 * Pure building-block goal engine. Not a medical formula — a baseline adjusted by the profile inputs,
 * rounded to a tidy daily goal.
 */
object GoalCalculator {

    /**
     * All bounds are multiples of 50, so a clamped goal is still a tidy value.
     */
    const val MIN_GOAL = 1200
    const val MIN_CHILD_GOAL = 1000
    const val MAX_GOAL = 5000

    /**
     * Calculate the daily goal and the full ordered breakdown.
     */
    @Suppress("DuplicatedCode")
    fun calculate(p: Profile): GoalResult {
        val steps = mutableListOf<GoalStep>()

        // Minors get a lower floor and never get the life-stage adjustment.
        val isMinor = p.ageRange == AgeRange.UNDER_14 || p.ageRange == AgeRange.TEEN_14_17

        // Baseline: prefer body weight × 33 mL; reference values by sex as fallback.
        var total: Int
        // Weight is ignored under 18. The sex reference is scaled by 0.8, e.g. 2100 becomes 1680.
        if (p.ageRange == AgeRange.UNDER_14) {
            total = when (p.sex) { Sex.FEMALE -> 1900; Sex.MALE -> 2100; else -> 2000 }
            total = (total * 0.8).roundToInt()
            steps += GoalStep(GoalStep.Kind.BASE_CHILD, total)
        } else if (p.ageRange == AgeRange.TEEN_14_17) {
            total = when (p.sex) { Sex.MALE -> 2500; Sex.FEMALE -> 2000; else -> 2250 }
            total = (total * 0.8).roundToInt()
            steps += GoalStep(GoalStep.Kind.BASE_CHILD, total)
        } else {
            val weight = p.weightKg
            // A missing weight or one outside 30..250 kg falls back to the reference values. For
            // example, 70 kg gives 2310.
            if (weight != null && weight in 30..250) {
                total = weight * 33
                steps += GoalStep(GoalStep.Kind.BASE_WEIGHT, total)
            } else {
                total = when (p.sex) { Sex.FEMALE -> 1600; Sex.MALE -> 2000; else -> 1800 }
                steps += GoalStep(GoalStep.Kind.BASE_REFERENCE, total)
            }
        }

        // 65+: small conservative reduction (only after the baseline).
        if (p.ageRange == AgeRange.SENIOR_65_PLUS) {
            // The delta is stored as a negative value. For example, 2310 × 0.05 = 115.5, which
            // rounds to 116, giving −116 and a total of 2194.
            val delta = -(total * 0.05).roundToInt()
            total += delta
            steps += GoalStep(GoalStep.Kind.SENIOR, delta)
        }

        // Activity adjustment.
        val activityDelta = when (p.activity) {
            ActivityLevel.SEDENTARY -> 0
            ActivityLevel.LIGHT -> 250
            ActivityLevel.ACTIVE -> 500
            ActivityLevel.ATHLETE -> 900
        }
        // Zero deltas add no step, so the breakdown lists only real changes.
        if (activityDelta != 0) { total += activityDelta; steps += GoalStep(GoalStep.Kind.ACTIVITY, activityDelta) }

        // Climate adjustment.
        val climateDelta = when (p.climate) {
            Climate.TEMPERATE -> 0
            Climate.HOT -> 500
            Climate.VERY_HOT -> 750
        }
        if (climateDelta != 0) { total += climateDelta; steps += GoalStep(GoalStep.Kind.CLIMATE, climateDelta) }

        // Life-stage (skipped for males / under-18). Mutually exclusive preference.
        if (p.sex != Sex.MALE && !isMinor) {
            when (p.pregnancy) {
                PregnancyStatus.PREGNANT -> { total += 300; steps += GoalStep(GoalStep.Kind.PREGNANCY, 300) }
                PregnancyStatus.BREASTFEEDING -> { total += 700; steps += GoalStep(GoalStep.Kind.BREASTFEEDING, 700) }
                PregnancyStatus.NONE -> {}
            }
        }

        // Round to a tidy 50 mL and clamp with a safety floor/ceiling.
        val floor = if (isMinor) MIN_CHILD_GOAL else MIN_GOAL
        // The clamp is applied after rounding. For example, 2444 rounds to 2450.
        val rounded = roundTo50(total).coerceIn(floor, MAX_GOAL)
        // This step covers rounding and clamping together, so all step deltas sum to the final
        // goal.
        if (rounded != total) steps += GoalStep(GoalStep.Kind.ROUNDING, rounded - total)

        return GoalResult(rounded, steps)
    }

    /** +500 mL boost for today. */
    const val TODAY_BOOST_ML = 500

    /**
     * Halves round up for non-negative input: 2425 becomes 2450 and 2424 becomes 2400.
     */
    fun roundTo50(ml: Int): Int = ((ml + 25) / 50) * 50
}
