/*
 * Handles the reminder alarm broadcast. On the fire action it checks in the app coroutine scope
 * whether a reminder is due and shows it. It then schedules the next alarm and releases the
 * broadcast.
 */
package com.quadevik.nuush.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.domain.reminder.ReminderPlanner
import kotlinx.coroutines.launch

/** Fires the reminder if it is due, then re-arms the next. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_FIRE) return
        val container = NuushApp.container(context)
        // goAsync keeps the broadcast alive after onReceive returns, and finish must be called
        // once the coroutine work ends.
        val pending = goAsync()
        container.appScope.launch {
            try {
                maybeNotify(context, container)
            } finally {
                // Rescheduling sits in finally so the next alarm is armed even if the check
                // throws.
                ReminderScheduler.schedule(context, container)
                pending.finish()
            }
        }
    }

    private suspend fun maybeNotify(context: Context, container: AppContainer) {
        val now = System.currentTimeMillis()
        val settings = container.settingsRepository.current()
        val today = container.logRepository.clock().today()
        // With no summary for today, the goal counts as not met, so reminders can still fire.
        val goalMet = container.logRepository.getDaySummaries(
            today,
            today,
        ).firstOrNull()?.goalMet ?: false
        val lastLog = container.logRepository.lastLog()?.timestamp
        if (ReminderPlanner.shouldNotify(now, settings.reminders, goalMet, lastLog)) {
            Notifications.showReminder(context, container)
        }
    }

    companion object {
        const val ACTION_FIRE = "com.quadevik.nuush.action.REMINDER_FIRE"
    }
}
