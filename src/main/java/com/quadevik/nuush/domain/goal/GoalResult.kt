/*
 * Holds GoalCalculator's final daily goal in millilitres with its ordered breakdown.
 */
package com.quadevik.nuush.domain.goal

/**
 * The steps' deltaMl always sum to goalMl, since the ROUNDING step records the final difference.
 */
data class GoalResult(val goalMl: Int, val steps: List<GoalStep>)
