/*
 * Backs the drinks settings screen. It exposes the repository's drink list as a StateFlow and runs
 * saves, deletes, reorders and preset restores in viewModelScope. Every change except a reorder
 * then calls widgetUpdater.updateAll.
 */
package com.quadevik.nuush.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.Drink
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DrinksViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Starts as an empty list and keeps collecting for 5 seconds after the last subscriber leaves.
     */
    val drinks: StateFlow<List<Drink>> = container.drinkRepository.observeDrinks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun save(drink: Drink) {
        viewModelScope.launch {
            container.drinkRepository.upsert(drink)
            container.widgetUpdater.updateAll()
        }
    }

    /**
     * With one drink or fewer left, the coroutine returns early and onResult is never called.
     * Otherwise, a selectedDrinkId equal to id is reset to null.
     */
    fun delete(id: Long, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // At least one drink must remain.
            if (container.drinkRepository.getAll(false).size <= 1) return@launch
            val deleted = container.drinkRepository.delete(id)
            container.settingsRepository.update { settings ->
                if (settings.selectedDrinkId == id) settings.copy(selectedDrinkId = null) else settings
            }
            container.widgetUpdater.updateAll()
            onResult(deleted)
        }
    }

    /**
     * Swaps two entries in a snapshot of the current ids and ignores out-of-range moves. For
     * example, index 2 with delta -1 swaps positions 1 and 2.
     */
    fun move(index: Int, delta: Int) {
        val ids = drinks.value.map { it.id }.toMutableList()
        val target = index + delta
        if (index !in ids.indices || target !in ids.indices) return
        val moved = ids[index]
        ids[index] = ids[target]
        ids[target] = moved
        viewModelScope.launch { container.drinkRepository.reorder(ids) }
    }

    fun restorePresets(onDone: () -> Unit) {
        viewModelScope.launch {
            container.drinkRepository.restorePresets()
            container.widgetUpdater.updateAll()
            onDone()
        }
    }
}
