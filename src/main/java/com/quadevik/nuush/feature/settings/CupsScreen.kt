/*
 * Shows the user's cups in a list, with a menu to restore presets and a button to add a cup, and
 * opens an editor sheet for a new or existing cup. The screen collects cups and drinks from
 * CupsViewModel and works out the effective default cup and widget cup ids. It keeps the id being
 * edited in local state, where NEW_ID stands for a cup not yet created. The sheet holds its own
 * draft copy seeded from the cup, validates name and volume, and returns the result through onSave
 * to vm.save. Deleting and restoring each go through a confirm dialog before calling the view
 * model, and a snackbar reports the outcome.
 */
package com.quadevik.nuush.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.Digits
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.feature.settings.components.ColorSwatchPicker
import com.quadevik.nuush.feature.settings.components.ConfirmDialog
import com.quadevik.nuush.feature.settings.components.DropdownField
import com.quadevik.nuush.feature.settings.components.DropdownOption
import com.quadevik.nuush.feature.settings.components.EditorSheet
import com.quadevik.nuush.feature.settings.components.FieldLabel
import com.quadevik.nuush.feature.settings.components.IconGridPicker
import com.quadevik.nuush.feature.settings.components.NumberField
import com.quadevik.nuush.feature.settings.components.SettingsListCard
import com.quadevik.nuush.feature.settings.components.SettingsPill
import com.quadevik.nuush.feature.settings.components.SettingsSection
import com.quadevik.nuush.feature.settings.components.SettingsSwitchRow
import com.quadevik.nuush.feature.settings.components.SwatchPalette
import com.quadevik.nuush.ui.components.CupAvatar
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.LocalizedNames
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.cupName
import com.quadevik.nuush.ui.components.drinkName
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.glass.GlassSnackbarHost
import com.quadevik.nuush.ui.icons.IconCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lists the user's cups and edits them in a sheet. */
@Composable
fun CupsScreen(onBack: () -> Unit) {
    // The container is captured by the factory's initializer, which viewModel only runs when no
    // CupsViewModel exists yet for this owner; later recompositions reuse the cached instance.
    val container = rememberAppContainer()
    val vm: CupsViewModel = viewModel(factory = viewModelFactory {
        initializer { CupsViewModel(container) }
    })
    // The State objects are kept as well as the delegated values, because CupItemContent receives
    // cupsState and drinksState themselves rather than snapshots.
    val cupsState = vm.cups.collectAsStateWithLifecycle()
    val drinksState = vm.drinks.collectAsStateWithLifecycle()
    val cups by cupsState
    val drinks by drinksState
    val settings = LocalSettings.current
    val formatter = LocalFormatter.current
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Null means no sheet is open, and any other value is the id of the cup being edited. The
    // State object itself goes to CupItemContent, so list rows can open the sheet by writing into
    // it.
    val editingState = remember { mutableStateOf<Long?>(null) } // NEW_ID to create a new cup
    var editing by editingState
    var menuOpen by remember { mutableStateOf(false) }
    var confirmRestore by remember { mutableStateOf(false) }
    // Both values are recomputed from settings and the current cups on every recomposition, so the
    // flags passed to the sheet follow list changes.
    val defaultId = effectiveDefaultCupId(settings, cups)
    val widgetIds = effectiveWidgetCupIds(settings, cups)

    NuushScaffold(
        topBar = {
            NuushTopBar(
                title = stringResource(R.string.set_cups_title),
                onBack = onBack,
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.set_more_options))
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.set_restore_presets)) },
                                leadingIcon = { Icon(Icons.Rounded.Restore, null) },
                                onClick = { menuOpen = false; confirmRestore = true },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { GlassSnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { editing = NEW_ID },
                icon = { Icon(Icons.Rounded.Add, null) },
                text = { Text(stringResource(R.string.set_cups_add)) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                top = padding.calculateTopPadding() + 8.dp,
                bottom = padding.calculateBottomPadding() + 96.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                SettingsSection {
                    Text(
                        stringResource(R.string.set_cups_intro, 3),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Keying each item by cup id lets the lazy list keep per-item state attached to the
            // right cup when cups are added, removed or reordered. The row content is built by
            // CupItemContent and invoked with this item scope and the index.
            items(
                count = cups.size,
                key = CupItemKey({ _, cup -> cup.id }, cups),
                contentType = CupItemContentType(cups),
            ) { index ->
                CupItemContent(cups, formatter, vm, drinksState, cupsState, editingState, defaultId, widgetIds)(this, index)
            }
        }
    }

    // Copying the delegated var into a local val lets the null and NEW_ID checks below smart-cast
    // it.
    val editId = editing
    if (editId != null) {
        // NEW_ID is checked first, so it always yields a blank editor; any other id is looked up
        // in the current list.
        val cup = if (editId == NEW_ID) null else cups.firstOrNull { it.id == editId }
        // If the id no longer matches a cup, for example because the list changed under an open
        // sheet, the else branch clears editing. It does this from a LaunchedEffect keyed on that
        // id, because state should not be written directly during composition.
        if (editId == NEW_ID || cup != null) {
            // canDelete needs an existing cup and at least two cups, so with a single cup the
            // delete action is never offered. widgetFull is true once widgetIds reaches
            // MAX_WIDGET_CUPS.
            CupEditorSheet(
                cup = cup,
                drinks = drinks,
                isDefault = cup != null && cup.id == defaultId,
                isOnWidget = cup != null && cup.id in widgetIds,
                widgetFull = widgetIds.size >= MAX_WIDGET_CUPS,
                canDelete = cup != null && cups.size > 1,
                onDismiss = { editing = null },
                onSave = { saved, makeDefault, onWidget -> vm.save(saved, makeDefault, onWidget) },
                onDelete = { id ->
                    vm.delete(id) { deleted ->
                        toast(scope, snackbar, context.getString(if (deleted) R.string.set_cup_deleted else R.string.set_cup_archived))
                    }
                },
            )
        } else LaunchedEffect(editId) { editing = null }
    }

    // The restore runs in the view model, and its completion callback posts the confirmation
    // snackbar.
    if (confirmRestore) {
        ConfirmDialog(
            title = stringResource(R.string.set_restore_presets),
            body = stringResource(R.string.set_cups_restore_text),
            confirmLabel = stringResource(R.string.set_restore_confirm),
            onConfirm = { vm.restorePresets { toast(scope, snackbar, context.getString(R.string.set_presets_restored)) } },
            onDismiss = { confirmRestore = false },
        )
    }
}

/**
 * Sentinel stored in editing to mean a new cup. Because it is compared before the lookup, a real
 * cup with this id would open as a new cup.
 */
private const val NEW_ID = -1L
/**
 * Inclusive millilitre bounds for a cup's volume, applied to the parsed value whatever unit the
 * user sees. The same bounds fill the range hint under the field.
 */
private const val MIN_CUP_ML = 10
private const val MAX_CUP_ML = 3000

/**
 * Draft state is remembered without keys, so it is seeded from cup once while the sheet stays
 * composed. Nothing reaches the caller until save or delete is confirmed.
 */
@Composable
private fun CupEditorSheet(
    cup: Cup?,
    drinks: List<Drink>,
    isDefault: Boolean,
    isOnWidget: Boolean,
    widgetFull: Boolean,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    onSave: (Cup, Boolean, Boolean) -> Unit,
    onDelete: (Long) -> Unit,
) {
    val formatter = LocalFormatter.current
    // A new cup starts at 250 ml with the "glass" icon and the palette's default colour. Its
    // default drink is the drink whose presetKey is "water", else the first drink, else null when
    // there are no drinks.
    val initial = cup ?: Cup(
        volumeMl = 250,
        icon = "glass",
        color = SwatchPalette.default,
        defaultDrinkId = drinks.firstOrNull { it.presetKey == "water" }?.id ?: drinks.firstOrNull()?.id,
    )
    var name by remember { mutableStateOf(initial.name.orEmpty()) }
    // The field text is in the user's display unit with one decimal, converted from millilitres by
    // the formatter.
    var volume by remember {
        mutableStateOf(formatter.decimal(formatter.toUnit(initial.volumeMl), 1))
    }
    // Keeping the exact millilitres beside the text avoids a rounding loss: converting the
    // one-decimal display value back could miss the original, which matters most in fluid ounces.
    var volumeMl by remember { mutableStateOf<Int?>(initial.volumeMl) } // exact, set from chips
    var icon by remember { mutableStateOf(initial.icon) }
    var color by remember { mutableStateOf(initial.color) }
    var defaultDrink by remember { mutableStateOf(initial.defaultDrinkId) }
    var makeDefault by remember { mutableStateOf(isDefault) }
    var onWidget by remember { mutableStateOf(isOnWidget) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Example: tapping the 330 chip sets volumeMl to 330, so typedMl is exactly 330. Typing clears
    // volumeMl, the text is parsed and converted instead, and unparsable text leaves typedMl null.
    // In millilitres, typing 5 gives typedMl 5, which is below 10, so volumeOk is false.
    val typedMl = volumeMl
        ?: Digits.parseDouble(volume)?.let { formatter.fromUnit(it) }
    val volumeOk = typedMl != null && typedMl in MIN_CUP_ML..MAX_CUP_ML
    // Preset cups fall back to their localized name when left unnamed.
    val presetName = LocalizedNames.cupRes(initial.presetKey)?.let { stringResource(it) }
    // A blank name is accepted only for preset cups, which display their localized name instead.
    val nameOk = name.isNotBlank() || presetName != null
    val canSave = volumeOk && nameOk

    // The save handler returns without saving when typedMl is null, repeating the canSave guard. A
    // trimmed empty name is stored as null so preset cups fall back to their localized name. copy
    // keeps every field not edited here, such as id and presetKey.
    EditorSheet(
        title = stringResource(if (cup == null) R.string.set_cup_new else R.string.set_cup_edit),
        onDismiss = onDismiss,
        onSave = { closeSheet ->
            val ml = typedMl ?: return@EditorSheet
            val saved = initial.copy(
                name = name.trim().ifEmpty { null },
                volumeMl = ml,
                icon = icon,
                color = color,
                defaultDrinkId = defaultDrink,
            )
            closeSheet.close { onSave(saved, makeDefault, onWidget) }
        },
        canSave = canSave,
        onDelete = if (canDelete && cup != null) { { confirmDelete = true } } else null,
    ) {
        // Input is cut to 40 characters on every change, so longer pasted text is truncated rather
        // than rejected.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(40) },
            label = { Text(stringResource(R.string.set_field_name)) },
            placeholder = if (presetName != null) { { Text(presetName) } } else null,
            supportingText = if (presetName != null) { { Text(stringResource(R.string.set_field_name_preset_hint)) } } else null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        )

        Spacer(Modifier.height(8.dp))
        // Any keystroke drops the exact chip value, so the typed text becomes the source of the
        // volume.
        NumberField(
            value = volume,
            onValueChange = { volume = it; volumeMl = null },
            label = stringResource(R.string.set_field_volume),
            suffix = formatter.unitLabel(),
            supporting = stringResource(
                R.string.set_volume_range,
                formatter.volume(MIN_CUP_ML),
                formatter.volume(MAX_CUP_ML),
            ),
            isError = !volumeOk,
            isFlOz = formatter.unit == VolumeUnit.FL_OZ,
        )
        // Each chip writes both the display text and the exact millilitres, keeping the two in
        // step.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QUICK_VOLUMES.forEach { ml ->
                AssistChip(
                    onClick = { volume = formatter.decimal(formatter.toUnit(ml), 1); volumeMl = ml },
                    label = { Text(formatter.volume(ml)) },
                )
            }
        }

        FieldLabel(stringResource(R.string.set_field_icon))
        // The icon previews are tinted with the colour currently picked below, so a colour change
        // shows in the grid at once.
        IconGridPicker(IconCatalog.cupIcons, icon, Color(color)) { icon = it }

        FieldLabel(stringResource(R.string.set_field_color))
        ColorSwatchPicker(color) { color = it }

        FieldLabel(stringResource(R.string.set_field_default_drink))
        val none = stringResource(R.string.set_default_drink_none)
        DropdownField(
            label = stringResource(R.string.set_field_default_drink),
            options = buildList {
                // The first option uses null to mean no default drink; the rest map each drink id
                // to its localized name, icon and colour.
                add(DropdownOption<Long?>(null, none))
                drinks.forEach { drink ->
                    add(DropdownOption(drink.id, drinkName(drink), IconCatalog.icon(drink.icon), Color(drink.color)))
                }
            },
            selected = defaultDrink,
            onSelect = { defaultDrink = it },
        )

        Spacer(Modifier.height(12.dp))
        // The switch is disabled while the cup is already the default, so that status cannot be
        // switched off from this sheet.
        SettingsSwitchRow(
            title = stringResource(R.string.set_cup_make_default),
            subtitle = stringResource(
                if (isDefault) R.string.set_cup_is_default_desc else R.string.set_cup_make_default_desc,
            ),
            icon = Icons.Rounded.Star,
            checked = makeDefault,
            enabled = !isDefault,
            onCheckedChange = { makeDefault = it },
        )
        // Only adding is blocked when the widget is full; a cup already on it can still be
        // switched off and back on, since its own slot counts in the full count.
        val cantAddToWidget = !onWidget && !isOnWidget && widgetFull
        // Example: with the widget full, a cup not on it shows the "full" hint and a disabled
        // switch. A cup already on the widget keeps the switch enabled even after it is toggled
        // off, because isOnWidget is still true.
        SettingsSwitchRow(
            title = stringResource(R.string.set_cup_on_widget),
            subtitle = stringResource(
                if (cantAddToWidget) R.string.set_cup_on_widget_full else R.string.set_cup_on_widget_desc,
                formatter.number(MAX_WIDGET_CUPS),
            ),
            icon = Icons.Rounded.Widgets,
            iconTint = MaterialTheme.colorScheme.tertiary,
            checked = onWidget,
            enabled = !cantAddToWidget,
            onCheckedChange = { onWidget = it },
        )
    }

    // Confirming calls onDelete and then onDismiss, which closes the dialog together with the
    // sheet.
    if (confirmDelete && cup != null) {
        ConfirmDialog(
            title = stringResource(R.string.set_cup_delete_title),
            body = stringResource(R.string.set_cup_delete_text, cupName(cup)),
            confirmLabel = stringResource(R.string.action_delete),
            onConfirm = { onDelete(cup.id); onDismiss() },
            onDismiss = { confirmDelete = false },
            destructive = true,
        )
    }
}

/**
 * showSnackbar suspends until the message is dismissed, so it is launched in the screen's
 * coroutine scope. This lets view model callbacks post messages without waiting for them.
 */
private fun toast(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
) {
    scope.launch { snackbar.showSnackbar(message) }
}

/**
 * Quick-pick volumes are in millilitres and are shown in the user's unit through the formatter.
 */
private val QUICK_VOLUMES = listOf(100, 200, 250, 330, 500, 750, 1000)
