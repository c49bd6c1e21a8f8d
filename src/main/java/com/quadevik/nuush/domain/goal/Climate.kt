/*
 * Lists the usual climates; GoalCalculator adds 0, 500 or 750 mL for each.
 */
package com.quadevik.nuush.domain.goal

/** Usual climate. */
enum class Climate {
    TEMPERATE, HOT, VERY_HOT
}
