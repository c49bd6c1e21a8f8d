package com.quadevik.nuush.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.quadevik.nuush.NuushApp
import java.util.concurrent.CancellationException

/**
 * Appends a log for the active cup's default drink, then flushes the log change listeners. All
 * I/O is wrapped so a failure is swallowed rather than crashing the widget host.
 */
class QuickAddAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        try {
            val container = NuushApp.container(context)
            val cupRepo = container.cupRepository
            val drinkRepo = container.drinkRepository

            // Prefer the cup the widget is pinned to; otherwise fall back to the default cup,
            // then to the first active cup.
            val pinnedId = parameters[CupKey]
            val cup = pinnedId?.let { cupRepo.get(it) }?.takeIf { !it.archived }
                ?: run {
                    val settings = container.settingsRepository.current()
                    val cups = cupRepo.getAll(includeArchived = false)
                    // A default cup id that is archived or missing matches nothing here and falls
                    // through to the first cup.
                    settings.defaultCupId
                        ?.let { id -> cups.firstOrNull { it.id == id } }
                        ?: cups.firstOrNull()
                }
                ?: run {
                    // No active cup exists, so nothing is logged; widgets are still refreshed
                    // before returning.
                    container.widgetUpdater.updateAll()
                    return
                }

            // Drink fallback order: the cup's default drink unless archived, then the active
            // "water" preset, then the first active drink.
            val drinkId = cup.defaultDrinkId
                ?.let { drinkRepo.get(it) }
                ?.takeIf { !it.archived }
                ?.id
                ?: drinkRepo.getByPresetKey("water")?.takeIf { !it.archived }?.id
                ?: drinkRepo.getAll(includeArchived = false).firstOrNull()?.id
                ?: run {
                    // No active drink exists, so nothing is logged; widgets are still refreshed
                    // before returning.
                    container.widgetUpdater.updateAll()
                    return
                }

            container.logRepository.addLog(drinkId, cup.volumeMl, cup.id)
            container.logRepository.changeListeners.flush()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the Exception catch below would
            // otherwise swallow it.
            throw e
        } catch (_: Exception) {
            // Swallow failures rather than crash the widget host.
        }
    }

    companion object {
        /** Pins an instance to a cup. Missing/archived ⇒ fall back to the default cup. */
        val CupKey = ActionParameters.Key<Long>("nuush_cup_id")
    }
}
