package com.quadevik.nuush.domain.goal

/** How active the user is day to day. */
enum class ActivityLevel {
    /**
     * Each level adds a fixed amount to the goal: 0, 250, 500 or 900 mL.
     */
    SEDENTARY, LIGHT, ACTIVE, ATHLETE
}
