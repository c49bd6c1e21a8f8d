/*
 * Builds one settings row for the cup at a given index in the captured list and hands it to a
 * reorderable card. The subtitle comes from the cup's volume, plus the matching drink from the
 * drinks state when there is one. Move and edit actions write back through the view model and the
 * shared editingId state. Badges depend on the default id and widget ids given at construction.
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
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.feature.settings.components.ReorderableItemCard
import com.quadevik.nuush.feature.settings.components.SmallBadge
import com.quadevik.nuush.ui.components.cupName
import com.quadevik.nuush.ui.components.drinkName
import com.quadevik.nuush.ui.icons.IconCatalog

// Lazy list row for one cup: reorder buttons, edit action and default/widget badges.
internal class CupItemContent(
    private val items: List<Cup>,
    private val formatter: NuushFormatter,
    private val vm: CupsViewModel,
    private val drinks: State<List<Drink>>,
    private val cups: State<List<Cup>>,
    private val editingId: MutableState<Long?>,
    private val defaultId: Long?,
    private val widgetIds: List<Long>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val cup: Cup = items[index]
            // Null when no drink's id equals defaultDrinkId, which selects the volume-only
            // subtitle below.
            val cupDrink = drinks.value.firstOrNull { it.id == cup.defaultDrinkId }
            val subtitle = if (cupDrink != null) {
                stringResource(R.string.set_cup_item_subtitle, formatter.volume(cup.volumeMl), drinkName(cupDrink))
            } else {
                formatter.volume(cup.volumeMl)
            }
            val icon = IconCatalog.icon(cup.icon)
            val colorInt = Color(cup.color)
            val displayName = cupName(cup)
            val canMoveUp = index > 0
            // The lower bound comes from the live cups state, so the last cup there gets no down
            // action.
            val canMoveDown = index < cups.value.lastIndex
            // Keyed on index so the lambda is rebuilt after the row moves; row 3 calls vm.move(3,
            // -1).
            val onMoveUp: () -> Unit = remember(vm, index) { { vm.move(index, -1) } }
            val onMoveDown: () -> Unit = remember(vm, index) { { vm.move(index, 1) } }
            // Keyed on cup, so an updated cup yields a lambda with its current id.
            val onEdit: () -> Unit = remember(cup) { { editingId.value = cup.id } }
            ReorderableItemCard(icon, colorInt, displayName, subtitle, canMoveUp, canMoveDown, onMoveUp, onMoveDown, onEdit) {
                    if (defaultId != null && cup.id == defaultId) {
                        SmallBadge(stringResource(R.string.set_badge_default))
                    }
                    // Checked separately from the default badge, so one cup can show both badges.
                    if (widgetIds.contains(cup.id)) {
                        SmallBadge(stringResource(R.string.set_badge_widget), MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer)
                    }
            }
    }
}
