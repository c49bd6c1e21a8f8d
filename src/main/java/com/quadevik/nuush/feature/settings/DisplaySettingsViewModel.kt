package com.quadevik.nuush.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.AppSettings
import java.time.LocalDate
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DisplaySettingsViewModel(
    private val container: AppContainer
) : ViewModel() {

    /**
     * Shows LocalDate.now() until upstream emits; the 5-second window keeps upstream alive across
     * brief unsubscribes.
     */
    val today: StateFlow<LocalDate> = container.today
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LocalDate.now())

    /**
     * Generic update of the settings, launched on the view model's scope.
     * Unlike [updateAndRefreshWidget], the widget is not refreshed.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { container.settingsRepository.update(transform) }
    }

    /**
     * Set day-start to [minute] (minutes since midnight, wrapped into one
     * day). Launched on [AppContainer.appScope]. After applying, the
     * reminder schedule and the widget are refreshed; failures there are
     * ignored.
     */
    fun setDayStart(minute: Int) {
        // viewModelScope is cancelled when the view model is cleared; this work is not tied to it.
        container.appScope.launch {
            // floorMod wraps negatives upward as well, so -30 becomes 1410 and 1500 becomes 60; %
            // would leave -30.
            container.settingsRepository.update { it.copy(dayStartMinute = Math.floorMod(minute, 1440)) }
            // Runs only after the update returns; its own runCatching keeps a failing reschedule
            // from skipping the widget refresh.
            runCatching { container.reminderScheduler.reschedule() }
            runCatching { container.widgetUpdater.updateAll() }
        }
    }

    /**
     * Apply [transform] to the settings and refresh the widget so the
     * change is reflected there immediately. The work is launched on
     * [AppContainer.appScope]; a failing widget refresh is ignored.
     */
    fun updateAndRefreshWidget(transform: (AppSettings) -> AppSettings) {
        container.appScope.launch {
            container.settingsRepository.update(transform)
            runCatching { container.widgetUpdater.updateAll() }
        }
    }
}
