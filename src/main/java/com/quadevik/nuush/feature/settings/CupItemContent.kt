package com.quadevik.nuush.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // No status for scope was passed in, so ask the composer: 4 means changed, 2 means
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The same for index in the next bit pair: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is the pattern for scope and index both unchanged; only then may the row be skipped,
        // and the low bit can still force it to run.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val cup: Cup
            cup = items[index]
            composer.startReplaceGroup(-670172430)
            sourceInformation(composer, "CN(index,cup)*230@10156L12,234@10343L22,235@10400L22,236@10454L22,237@10507L527,227@10006L1047:CupsScreen.kt#ft9law")
            // Null when no drink has the cup's defaultDrinkId; the subtitle then shows only the
            // volume.
            val cupDrink = drinks.value.firstOrNull({ it.id == cup.defaultDrinkId })
            val subtitle = (if ((cupDrink != null)) {
                composer.startReplaceGroup(-670097690)
                sourceInformation(composer, "225@9926L16,225@9855L88")
                val text = stringResource(R.string.set_cup_item_subtitle, arrayOf(formatter.volume(cup.volumeMl), drinkName(cupDrink, composer, 0)), composer, 0)
                composer.endReplaceGroup()
                text
            } else {
                // This branch opens an empty group so both branches start and end exactly one
                // group.
                composer.startReplaceGroup(-1545632464)
                composer.endReplaceGroup()
                formatter.volume(cup.volumeMl)
            })
            val icon = IconCatalog.icon(cup.icon)
            val colorInt = Color(cup.color)
            val displayName = cupName(cup, composer, 0)
            val canMoveUp = index > 0
            // Measured against cups.value rather than items; an empty cups list gives -1, so no
            // row can move down.
            val canMoveDown = index < cups.value.lastIndex
            // Index changed when its dirty bits report a change or a runtime check says so.
            val indexBits = (dirty and 0x70) xor 0x30
            sourceInformationMarkerStart(composer, -1545620494, "CC(remember):CupsScreen.kt#9igjgp")
            // Bits 0x20 give 16, so the last test is true; bits 0x10 give 32, which skips the
            // runtime check. `or` runs the vm check on every pass.
            val invalid = (composer.changedInstance(vm) or ((indexBits > 32 && composer.changed(index)) || ((dirty and 0x30) == 32)))
            var moveUpValue = composer.rememberedValue()
            // Without the rebuild, the stored closure would keep an old index and move the wrong
            // cup.
            if ((invalid || (moveUpValue === Composer.Empty))) {
                moveUpValue = { vm.move(index, -1) }
                composer.updateRememberedValue(moveUpValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onMoveUp = moveUpValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1545618670, "CC(remember):CupsScreen.kt#9igjgp")
            // The move-down closure is stored in its own slot and rebuilt under the same vm and
            // index rules.
            val invalid1 = (composer.changedInstance(vm) or ((indexBits > 32 && composer.changed(index)) || ((dirty and 0x30) == 32)))
            var moveDownValue = composer.rememberedValue()
            if ((invalid1 || (moveDownValue === Composer.Empty))) {
                moveDownValue = { vm.move(index, 1) }
                composer.updateRememberedValue(moveDownValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onMoveDown = moveDownValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1545616942, "CC(remember):CupsScreen.kt#9igjgp")
            val cupChanged = composer.changed(cup)
            var editValue = composer.rememberedValue()
            // Only cup is compared, so the closure keeps the editingId captured when it was built.
            if ((cupChanged || (editValue === Composer.Empty))) {
                editValue = { editingId.value = cup.id }
                composer.updateRememberedValue(editValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onEdit = editValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            ReorderableItemCard(icon, colorInt, displayName, subtitle, canMoveUp, canMoveDown, onMoveUp, onMoveDown, onEdit, null, rememberComposableLambda(-1737304962, true, { _: RowScope, badgeComposer: Composer, badgeChanged: Int ->
                sourceInformation(badgeComposer, "C:CupsScreen.kt#ft9law")
                if (badgeComposer.shouldExecute(((badgeChanged and 17) != 16), (badgeChanged and 1))) {
                    if (isTraceInProgress()) {
                        traceEventStart(-1737304962, badgeChanged, -1, "com.quadevik.nuush.feature.settings.CupsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CupsScreen.kt:238)")
                    }
                    // With no default id, no cup gets the default badge.
                    if (defaultId == null || cup.id != defaultId) {
                        // This empty group matches the endReplaceGroup below, and it uses the same
                        // key as the empty branch for the widget badge.
                        badgeComposer.startReplaceGroup(-1706630076)
                    } else {
                        badgeComposer.startReplaceGroup(1192211348)
                        sourceInformation(badgeComposer, "238@10569L42,238@10558L54")
                        SmallBadge(stringResource(R.string.set_badge_default, badgeComposer, 0), 0L, 0L, badgeComposer, 0, 6)
                    }
                    badgeComposer.endReplaceGroup()
                    // Independent of the default check, so one cup can show both badges.
                    if (widgetIds.contains(cup.id)) {
                        badgeComposer.startReplaceGroup(-1696041530)
                        sourceInformation(badgeComposer, "241@10736L41,242@10837L11,243@10924L11,240@10692L294")
                        SmallBadge(stringResource(R.string.set_badge_widget, badgeComposer, 0), MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer, badgeComposer, 0, 0)
                    } else {
                        badgeComposer.startReplaceGroup(-1706630076)
                    }
                    badgeComposer.endReplaceGroup()
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    badgeComposer.skipToGroupEnd()
                }
            }, composer, 54) as Function3<RowScope, Composer, Int, Unit>, composer,
                    0, 6, 512)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the stored closures and badge content from the last pass.
            composer.skipToGroupEnd()
        }
    }
}
