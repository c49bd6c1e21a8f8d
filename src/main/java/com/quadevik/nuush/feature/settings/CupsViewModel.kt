/*
 * Exposes the cup and drink lists as state flows for a settings screen and turns cup edits into
 * repository writes. Each mutation runs in viewModelScope and writes through the cup repository.
 * Save and delete also adjust the default-cup and widget-cup settings. Every mutation ends by
 * asking the widget updater to refresh all widgets.
 */
package com.quadevik.nuush.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class CupsViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts empty and stays shared for five seconds after the last collector leaves, so move
     * works on whatever list was last emitted.
     */
    val cups: StateFlow<List<Cup>> = container.cupRepository.observeCups()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val drinks: StateFlow<List<Drink>> = container.drinkRepository.observeDrinks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun save(cup: Cup, makeDefault: Boolean, onWidget: Boolean) {
        viewModelScope.launch {
            // The non-archived list is read both before and after the upsert so
            // effectiveWidgetCupIds can be evaluated against each.
            val previousCups = container.cupRepository.getAll(includeArchived = false)
            val id = container.cupRepository.upsert(cup)
            val resultingCups = container.cupRepository.getAll(includeArchived = false)
            container.settingsRepository.update { settings ->
                val resolvedDefault = when {
                    makeDefault -> id
                    // Saving the current default cup with makeDefault false unsets the default
                    // rather than keeping it.
                    settings.defaultCupId == id -> null
                    else -> settings.defaultCupId
                }
                val currentIds = effectiveWidgetCupIds(settings, previousCups)
                // Only ids still present among the non-archived cups after the save survive the
                // filter below.
                val nextIds = when {
                    // When the list already holds MAX_WIDGET_CUPS ids, take keeps the first ones,
                    // so the newly added id is dropped.
                    onWidget && id !in currentIds -> (currentIds + id).take(MAX_WIDGET_CUPS)
                    !onWidget && id in currentIds -> currentIds - id
                    else -> currentIds
                }.filter { cupId -> resultingCups.any { it.id == cupId } }
                settings.copy(
                    defaultCupId = resolvedDefault,
                    // Keep the stored value when the result equals the effective default selection.
                    widgetCupIds = if (nextIds == effectiveWidgetCupIds(settings, resultingCups)) settings.widgetCupIds else nextIds,
                )
            }
            container.widgetUpdater.updateAll()
        }
    }

    fun delete(id: Long, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val deleted = container.cupRepository.delete(id)
            container.settingsRepository.update { settings ->
                settings.copy(
                    defaultCupId = settings.defaultCupId.takeUnless { it == id },
                    widgetCupIds = settings.widgetCupIds - id,
                )
            }
            container.widgetUpdater.updateAll()
            // The settings cleanup above runs whether or not the repository reported a deletion.
            onResult(deleted)
        }
    }

    fun move(index: Int, delta: Int) {
        val current = cups.value.map { it.id }.toMutableList()
        val target = index + delta
        // For example, index 0 with delta -1 gives target -1, so nothing is swapped or written.
        if (index !in current.indices || target !in current.indices) return
        val moving = current[index]
        current[index] = current[target]
        current[target] = moving
        viewModelScope.launch {
            container.cupRepository.reorder(current)
            container.widgetUpdater.updateAll()
        }
    }

    fun restorePresets(onDone: () -> Unit) {
        viewModelScope.launch {
            container.cupRepository.restorePresets()
            container.widgetUpdater.updateAll()
            onDone()
        }
    }
}
