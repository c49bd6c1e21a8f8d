package com.quadevik.nuush.domain.reminder

/**
 * Why [ReminderPlanner.skipReason] declined to notify, in the order the gates
 * are checked.
 */
enum class SkipReason { DISABLED, PAUSED, GOAL_REACHED, DRANK_RECENTLY }
