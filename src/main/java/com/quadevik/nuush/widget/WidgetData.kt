package com.quadevik.nuush.widget

import android.content.Context
import android.content.res.Configuration
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.R
import com.quadevik.nuush.core.LanguageManager
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.domain.DaySummary
import com.quadevik.nuush.feature.settings.MAX_WIDGET_CUPS
import com.quadevik.nuush.ui.components.LocalizedNames
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Builds a [WidgetModel] the widget can render on its own, from the app's shared container.
 */
object WidgetData {

    /**
     * Loads a fresh model on demand.
     *
     * Fails softly: any error other than cancellation yields an empty fallback model.
     */
    suspend fun load(context: Context): WidgetModel {
        return try {
            val container = NuushApp.container(context)
            val settings = container.settingsRepository.current()
            val dayClock = DayClock(settings.dayStartMinute)
            val today = dayClock.today()

            // The range covers one day, so there is at most one summary. It is null when nothing
            // was logged.
            val summary = container.logRepository.getDaySummaries(today, today).firstOrNull()
            val cups = container.cupRepository.getAll(includeArchived = false)
            val lastLog = container.logRepository.lastLog()

            build(context, settings, dayClock, today, summary, cups, lastLog)
        } catch (e: CancellationException) {
            // Cancellation must propagate instead of being turned into a fallback model.
            throw e
        } catch (e: Exception) {
            fallback(context)
        }
    }

    /**
     * Everything a widget shows, re-resolved whenever anything it shows changes.
     *
     * The inner pipeline is rebuilt for each new day. Errors end the flow without being
     * rethrown.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observe(context: Context): Flow<WidgetModel> {
        val container = NuushApp.container(context)
        // flatMapLatest cancels the previous day's combine when the day changes, so summaries from
        // the old day stop arriving.
        return container.today.flatMapLatest { today ->
            combine(
                container.settingsRepository.settings,
                container.cupRepository.observeCups(includeArchived = false),
                container.logRepository.observeDaySummaries(today, today),
                container.logRepository.observeLastLog(),
            ) { settings, cups, summaries, lastLog ->
                build(
                    context = context,
                    settings = settings,
                    dayClock = DayClock(settings.dayStartMinute),
                    today = today,
                    summary = summaries.firstOrNull(),
                    cups = cups,
                    lastLog = lastLog,
                )
            }
        }.distinctUntilChanged().catch { }
    }

    /**
     * The pure half of assembly: everything here is derivable from its arguments and
     * nothing else.
     *
     * Time — the day it is, and when the last log happened — comes in as values rather than
     * being read from a clock in here.
     */
    internal fun build(
        context: Context,
        settings: AppSettings,
        dayClock: DayClock,
        today: LocalDate,
        summary: DaySummary?,
        cups: List<Cup>,
        lastLog: DrinkLog?,
    ): WidgetModel {
        val language = LanguageManager.current(context)
        // Strings come from this context, so they follow the app language even when the system
        // locale differs.
        val localized = localizedContext(context, language)
        val formatter = NuushFormatter(
            language = language,
            digits = settings.digits,
            calendar = settings.calendar,
            unit = settings.unit,
        )

        // The day summary's goal wins over the current setting. With no summary, the setting's
        // goal applies and intake is 0.
        val goalMl = summary?.goalMl ?: settings.goalMl
        val hydrationMl = summary?.hydrationMl ?: 0
        // A goal of zero or less gives 0 rather than dividing by zero. The fraction is not capped,
        // so 2500 ml against a 2000 ml goal gives 1.25.
        val fraction = if (goalMl > 0) hydrationMl.toFloat() / goalMl.toFloat() else 0f
        // With a goal of zero or less the goal never counts as reached, even when something was
        // logged.
        val reached = goalMl > 0 && hydrationMl >= goalMl

        val percent = formatter.percent(fraction)
        val consumed = localized.getString(
            R.string.widget_amount_of_goal,
            formatter.volumeNumber(hydrationMl),
            formatter.volume(goalMl),
        )

        // A reached goal wins over the last drink time; a log from another day is ignored.
        val lastLine = when {
            reached -> localized.getString(R.string.widget_goal_reached)
            // The log is compared by its logical date under dayStartMinute, not its calendar date,
            // so it matches how today was derived.
            lastLog != null && dayClock.logicalDate(lastLog.timestamp) == today ->
                localized.getString(
                    R.string.widget_last_drink,
                    formatter.time(dayClock.localTime(lastLog.timestamp)),
                )

            else -> localized.getString(R.string.widget_no_drinks)
        }

        // A default ID that matches no active cup falls back to the first cup. It is null only
        // when there are no active cups.
        val defaultCup = settings.defaultCupId
            ?.let { id -> cups.firstOrNull { it.id == id } }
            ?: cups.firstOrNull()

        // With no cups chosen, the first three active cups are used in repository order.
        val selectedQuickCups = if (settings.widgetCupIds.isEmpty()) {
            cups.take(MAX_WIDGET_CUPS)
        } else {
            // Chosen IDs keep their order, and IDs with no active cup are dropped before the cap
            // of three. For example, IDs [a, x, b, c] with x gone give [a, b, c].
            settings.widgetCupIds
                .mapNotNull { id -> cups.firstOrNull { it.id == id } }
                .take(MAX_WIDGET_CUPS)
        }

        // When none of the chosen cups exist anymore, fall back to the default cup.
        val quickCups = selectedQuickCups.ifEmpty { listOfNotNull(defaultCup) }

        return WidgetModel(
            progress = fraction,
            percentText = percent,
            amountText = consumed,
            statusText = lastLine,
            goalMet = reached,
            ringDescription = localized.getString(R.string.widget_progress_cd, percent),
            openDescription = localized.getString(R.string.widget_open_cd),
            defaultCup = defaultCup?.let { toWidgetCup(localized, formatter, it) },
            cups = quickCups.map { toWidgetCup(localized, formatter, it) },
            dynamicColor = settings.dynamicColor,
        )
    }

    private fun toWidgetCup(context: Context, formatter: NuushFormatter, cup: Cup): WidgetCup {
        val name = LocalizedNames.cupName(context, cup)
        return WidgetCup(
            cup.id,
            formatter.volumeNumber(cup.volumeMl),
            name,
            context.getString(
                R.string.widget_add_cd,
                name,
                formatter.volume(cup.volumeMl),
            ),
        )
    }

    private fun fallback(context: Context): WidgetModel {
        val language = LanguageManager.current(context)
        val localized = localizedContext(context, language)
        // Only the language is applied here, with no user digit, calendar or unit settings, since
        // settings may be what failed to load.
        val formatter = NuushFormatter(language)
        val zero = formatter.percent(0f)
        return WidgetModel(
            progress = 0f,
            percentText = zero,
            amountText = "",
            statusText = localized.getString(R.string.widget_no_drinks),
            goalMet = false,
            ringDescription = localized.getString(R.string.widget_progress_cd, zero),
            openDescription = localized.getString(R.string.widget_open_cd),
            defaultCup = null,
            cups = emptyList(),
            dynamicColor = false,
        )
    }

    /** A context whose resources resolve to the user's app language, not the system locale. */
    fun localizedContext(context: Context, language: AppLanguage): Context {
        // The configuration is copied so the caller's context keeps its own locale.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language.tag))
        return context.createConfigurationContext(configuration)
    }
}
