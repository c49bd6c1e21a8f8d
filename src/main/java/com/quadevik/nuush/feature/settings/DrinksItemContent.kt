/*
 * Renders one row of a reorderable drinks list. It builds an optional subtitle from hydration and
 * caffeine details according to the settings, then passes it to a card along with move and edit
 * callbacks. Moving calls the view model with a step of -1 or 1, and editing writes the drink's id
 * into shared mutable state. The drink is read from items, but the move-down check uses the drinks
 * state's last index, so both lists are expected to have the same size.
 */
package com.quadevik.nuush.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.feature.settings.components.ReorderableItemCard
import com.quadevik.nuush.feature.settings.components.SmallBadge
import com.quadevik.nuush.ui.components.drinkName
import com.quadevik.nuush.ui.icons.IconCatalog

class DrinksItemContent(
    private val items: List<Drink>,
    private val vm: DrinksViewModel,
    private val settings: AppSettings,
    private val formatter: NuushFormatter,
    private val drinksState: State<List<Drink>>,
    private val editingIdState: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val drink: Drink = items[index]
        val result = mutableListOf<String>()
        if (settings.useHydrationFactor) {
            // hydrationPct is a whole percentage, so dividing by 100 turns 80 into 0.8 before it
            // is formatted.
            result.add(stringResource(R.string.set_drink_item_hydration, formatter.percent(drink.hydrationPct / 100.0f)))
        }
        // The caffeine line appears only when caffeine tracking is on and the drink has a positive
        // amount per 100 ml.
        if (settings.trackCaffeine && drink.caffeinePer100ml > 0.0) {
            result.add(stringResource(R.string.set_drink_item_caffeine, formatter.caffeine(drink.caffeinePer100ml)))
        }
        // Subtitle is omitted entirely when no detail applies
        val details: String? = result.joinToString(" \u00b7 ").ifEmpty { null }
        // The callbacks are remembered per view model and index, so the card keeps the same
        // lambdas until the row's position changes.
        val onMoveUp: () -> Unit = remember(vm, index) { { vm.move(index, -1) } }
        val onMoveDown: () -> Unit = remember(vm, index) { { vm.move(index, 1) } }
        val onEdit: () -> Unit = remember(drink) { { editingIdState.value = drink.id } }
        ReorderableItemCard(
            IconCatalog.icon(drink.icon),
            iconColor = Color(drink.color),
            title = drinkName(drink),
            details = details,
            canMoveUp = index > 0,
            canMoveDown = index < drinksState.value.lastIndex,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            onEdit = onEdit,
        ) {
            if (drink.sugary) {
                SmallBadge(
                    stringResource(R.string.set_badge_sugary),
                    MaterialTheme.colorScheme.errorContainer,
                    MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}
