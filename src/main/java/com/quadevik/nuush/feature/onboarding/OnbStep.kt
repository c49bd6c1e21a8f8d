/*
 * Lists the onboarding steps, each marked with whether it may be skipped.
 */
package com.quadevik.nuush.feature.onboarding

/**
 * The first step and the last three are the only ones marked as not skippable.
 */
enum class OnbStep(val skippable: Boolean) {
    LANGUAGE(false),
    WELCOME_LOG(true),
    WELCOME_REMIND(true),
    WELCOME_FUN(true),
    PRIVACY(true),
    NAME(true),
    WEIGHT(true),
    SEX(true),
    AGE(true),
    ACTIVITY(true),
    CLIMATE(true),
    PREGNANCY(true),
    DAY(true),
    GOAL(false),
    REMINDERS(false),
    DONE(false),
}
