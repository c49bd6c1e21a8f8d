package com.quadevik.nuush.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.NuushApp
import kotlinx.coroutines.launch

/**
 * Handles the two actions on the reminder notification: **Quick add** (log the default cup as the
 * default drink, then show the confirmation) and **Snooze** (dismiss the reminder and ask the
 * scheduler to snooze it).
 *
 * Work is kicked onto the container's `appScope` and the receive is wrapped in [goAsync] so the
 * snooze and the log write never block the main thread.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Other actions return before goAsync(), so no pending result is held for them.
        if (action != ACTION_QUICK_ADD && action != ACTION_SNOOZE) return

        val container = NuushApp.container(context)
        // Use the application context across the async boundary so we never reach back through
        // the receiver's (long finished) delivery context.
        val appContext = context.applicationContext
        // A missing extra yields -1. Because quickAdd only looks up ids above zero, this means "no
        // cup".
        val cupId = intent.getLongExtra(EXTRA_CUP_ID, -1L)
        // Every path below ends in pending.finish() in the finally block. That includes a throw
        // from either branch, so the broadcast is always released.
        val pending = goAsync()
        container.appScope.launch {
            try {
                when (action) {
                    ACTION_QUICK_ADD -> try {
                        quickAdd(appContext, container, cupId)
                    } catch (_: Throwable) {
                        // A failed quick add only clears the reminder. The error is not rethrown,
                        // so the receiver does not crash.
                        Notifications.cancelReminder(appContext)
                    }
                    ACTION_SNOOZE -> {
                        // Drop this shade notification first so it "disappears" right away.
                        Notifications.cancelReminder(appContext)
                        try {
                            container.reminderScheduler.snooze()
                        } catch (_: Throwable) {
                            // Never crash the broadcast over a scheduling failure.
                        }
                    }
                }
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun quickAdd(context: Context, container: AppContainer, cupId: Long) {
        val settings = container.settingsRepository.current()
        // Prefer the cup this notification was for; fall back to the effective default so a
        // notification without a cup id (or with a deleted cup) still logs something useful.
        val cup = (if (cupId > 0) container.cupRepository.get(cupId) else null)
            ?: Notifications.defaultCup(container, settings)
        // With no cup to log, nothing is written and the reminder is just dismissed.
        if (cup == null) {
            Notifications.cancelReminder(context)
            return
        }
        // Drink fallback order: the cup's own default drink, then the "water" preset, then the
        // first non-archived drink. An archived drink is never used.
        val drink = cup.defaultDrinkId?.let { id -> container.drinkRepository.get(id)?.takeIf { !it.archived } }
            ?: container.drinkRepository.getByPresetKey("water")?.takeIf { !it.archived }
            ?: container.drinkRepository.getAll(includeArchived = false).firstOrNull()
        if (drink == null) {
            Notifications.cancelReminder(context)
            return
        }
        // Log, then (once the write has settled and day listeners flushed) read today's total for
        // the confirmation text.
        container.logRepository.addLog(drinkId = drink.id, volumeMl = cup.volumeMl, cupId = cup.id)
        container.logRepository.changeListeners.flush()
        val today = container.logRepository.clock().today()
        val summary = container.logRepository.getDaySummaries(today, today).firstOrNull()
        // If there is no summary for today, the total shown falls back to this cup's volume alone.
        val total = summary?.hydrationMl ?: cup.volumeMl
        Notifications.showLogged(
            context = context,
            settings = settings,
            cup = cup,
            drink = drink,
            totalHydrationMl = total,
            goalMl = summary?.goalMl ?: settings.goalMl,
        )
    }

    companion object {
        const val ACTION_QUICK_ADD = "com.quadevik.nuush.action.REMINDER_QUICK_ADD"
        const val ACTION_SNOOZE = "com.quadevik.nuush.action.REMINDER_SNOOZE"
        const val EXTRA_CUP_ID = "cup_id"
    }
}
