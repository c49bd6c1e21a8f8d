/*
 * Shows the list of drinks and an editor sheet for creating, editing or deleting one, backed by a
 * DrinksViewModel built from the app container. Screen state is small: editingId picks what the
 * sheet shows, and two flags control the overflow menu and the restore dialog. The sheet keeps its
 * own copy of every field and only produces a Drink when saved. That Drink goes back to the
 * screen, which passes it to the view model. Delete and restore results come back through
 * callbacks that show a snackbar.
 */
package com.quadevik.nuush.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Cookie
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.RestoreFromTrash
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.Digits
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.feature.settings.components.ColorSwatchPicker
import com.quadevik.nuush.feature.settings.components.ConfirmDialog
import com.quadevik.nuush.feature.settings.components.EditorSheet
import com.quadevik.nuush.feature.settings.components.FieldLabel
import com.quadevik.nuush.feature.settings.components.IconGridPicker
import com.quadevik.nuush.feature.settings.components.InfoCard
import com.quadevik.nuush.feature.settings.components.NumberField
import com.quadevik.nuush.feature.settings.components.SettingsSwitchRow
import com.quadevik.nuush.feature.settings.components.SwatchPalette
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.LocalizedNames
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.drinkName
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.glass.GlassSnackbarHost
import com.quadevik.nuush.ui.icons.IconCatalog
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Marks editingId as "create a new drink". Real drinks are looked up by id, so this value must not
 * match any stored drink id.
 */
private const val NEW_ID = -1L
/**
 * Highest caffeine value per 100 ml that the editor accepts; larger entries mark the field as an
 * error and block saving.
 */
private const val MAX_CAFFEINE = 1000.0

/**
 * The drink catalogue: lists the drinks, opens the editor for a new or existing
 * drink and can restore the presets.
 */
@Composable
fun DrinksScreen(onBack: () -> Unit) {
    val container = rememberAppContainer()
    // viewModel keeps one instance per owner across recompositions, so the factory lambda only
    // runs when that instance is first created.
    val vm: DrinksViewModel = viewModel(factory = viewModelFactory { initializer { DrinksViewModel(container) } })
    // The State object is kept as well as the delegated list, because the item content is given
    // the State itself.
    val drinksState = vm.drinks.collectAsStateWithLifecycle()
    val drinks by drinksState
    val settings = LocalSettings.current
    val fmt = LocalFormatter.current
    // Captured for callbacks such as snackbar messages, which run outside composition where
    // stringResource can't be called.
    val context = androidx.compose.ui.platform.LocalContext.current
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // showSnackbar suspends until the message is dismissed, so each message is launched in the
    // screen's coroutine scope instead of blocking the caller.
    fun toast(text: String) {
        scope.launch { snack.showSnackbar(text) }
    }

    // null means no editor is open, NEW_ID means a new drink, and any other value is the id of the
    // drink being edited. The raw State is kept so list rows can set it.
    val editingIdState = remember { mutableStateOf<Long?>(null) }
    var editingId by editingIdState
    var showMenu by remember { mutableStateOf(false) }
    var showRestore by remember { mutableStateOf(false) }

    // The floating button opens the editor with NEW_ID. The list's extra 96 dp of bottom padding
    // keeps the last row from sitting under that button.
    NuushScaffold(
        topBar = {
            NuushTopBar(title = stringResource(R.string.set_drinks_title), onBack = onBack) {
                // The Box anchors the dropdown menu to the overflow button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.set_more_options))
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Choosing the entry closes the menu first and then raises the restore
                        // confirmation.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.set_restore_presets)) },
                            leadingIcon = { Icon(Icons.Rounded.RestoreFromTrash, null) },
                            onClick = { showMenu = false; showRestore = true },
                        )
                    }
                }
            }
        },
        snackbarHost = { GlassSnackbarHost(snack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(R.string.set_drink_new)) },
                icon = { Icon(Icons.Rounded.Add, null) },
                onClick = { editingId = NEW_ID },
            )
        },
    ) { padding ->
        LazyColumn(
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp, top = padding.calculateTopPadding() + 8.dp,
                bottom = padding.calculateBottomPadding() + 96.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The intro card is always the first list entry, ahead of the drinks, and carries a
            // test tag.
            item { InfoCard(text = stringResource(R.string.set_drinks_intro), modifier = Modifier.testTag("drinksHelp")) }
            // Rows are addressed by index, with a key built from a lambda that returns each
            // drink's id, so a row keeps its identity when the list changes order.
            items(
                count = drinks.size,
                key = DrinksItemKey({ _, drink -> drink.id }, drinks),
                contentType = DrinksItemContentType(drinks),
            ) { index ->
                DrinksItemContent(drinks, vm, settings, fmt, drinksState, editingIdState)(this, index)
            }
        }
    }

    // The sheet stays composed while editingId is non-null, and its target is resolved against the
    // current list on every recomposition.
    editingId?.let { id ->
        val existing = if (id == NEW_ID) {
            null
        } else {
            // For example, with editingId 7 and no drink with id 7 left in the list (say, deleted
            // elsewhere), existing becomes null and the branch below closes the editor.
            drinks.firstOrNull { it.id == id }
        }
        // The reset runs inside an effect keyed on the id, so editingId is not changed in the
        // middle of composing.
        if (id != NEW_ID && existing == null) {
            // The drink is no longer in the list; close the editor.
            LaunchedEffect(id) { editingId = null }
        } else {
            // Deleting needs an existing drink and at least two drinks in the list, so the last
            // remaining drink cannot be removed and a new, unsaved drink offers no delete.
            DrinkEditorSheet(
                drink = existing,
                canDelete = existing != null && drinks.size > 1,
                hydrationFactorOn = settings.useHydrationFactor,
                onDismiss = { editingId = null },
                onSave = { vm.save(it) },
                onDelete = { deletedId ->
                    vm.delete(deletedId) { hardDeleted ->
                        toast(
                            context.getString(
                                if (hardDeleted) R.string.set_drink_deleted else R.string.set_drink_archived,
                            ),
                        )
                    }
                },
            )
        }
    }

    // Confirming asks the view model to restore the presets and shows a snackbar from its
    // completion callback.
    if (showRestore) {
        ConfirmDialog(
            title = stringResource(R.string.set_restore_presets),
            body = stringResource(R.string.set_drinks_restore_text),
            confirmLabel = stringResource(R.string.set_restore_confirm),
            onConfirm = {
                vm.restorePresets {
                    toast(context.getString(R.string.set_presets_restored))
                }
            },
            onDismiss = { showRestore = false },
        )
    }
}

/** Create or edit a drink. */
@Composable
private fun DrinkEditorSheet(
    drink: Drink?,
    canDelete: Boolean,
    hydrationFactorOn: Boolean,
    onDismiss: () -> Unit,
    onSave: (Drink) -> Unit,
    onDelete: (Long) -> Unit,
) {
    val fmt = LocalFormatter.current
    // A new drink starts from Drink's defaults with the water_drop icon and the palette's default
    // colour. Saving copies this base, so an existing drink keeps its id and any fields the sheet
    // does not edit.
    val base = drink ?: Drink(icon = "water_drop", color = SwatchPalette.default)
    // remember has no keys, so every field is seeded from base once when the sheet appears, and
    // later changes to drink do not overwrite what the user typed. A null name starts as empty
    // text.
    var name by remember { mutableStateOf(base.name ?: "") }
    var icon by remember { mutableStateOf(base.icon) }
    var color by remember { mutableStateOf(base.color) }
    // Held as a Float because the slider works in floats; it is rounded back to an Int on save.
    var hydration by remember { mutableStateOf(base.hydrationPct.toFloat()) }
    // Seeded with the saved value rounded to one decimal.
    var caffeine by remember { mutableStateOf(fmt.decimal(base.caffeinePer100ml, 1)) }
    var sugary by remember { mutableStateOf(base.sugary) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Blank input counts as 0.0. Text that fails to parse yields null and fails the check below.
    // For example, "1200" parses but is above MAX_CAFFEINE, so saving is blocked.
    val caffeineVal = if (caffeine.isBlank()) 0.0 else Digits.parseDouble(caffeine)
    val caffeineOk = caffeineVal != null && caffeineVal in 0.0..MAX_CAFFEINE
    // Non-null only when the drink's presetKey maps to a localized catalogue name, so user-made
    // drinks always get null.
    val catalogueRef = LocalizedNames.drinkRes(base.presetKey)?.let { stringResource(it) }
    // A blank name is allowed only for catalogue drinks, which fall back to their localized name.
    // The name field keeps at most 40 characters.
    val nameOk = name.isNotBlank() || catalogueRef != null
    val canSave = nameOk && caffeineOk

    // When deletion isn't allowed, no delete action is passed to the sheet. Otherwise the action
    // only raises the confirmation dialog.
    EditorSheet(
        title = stringResource(if (drink == null) R.string.set_drink_new else R.string.set_drink_edit),
        onDismiss = onDismiss,
        onDelete = if (canDelete && drink != null) { { confirmDelete = true } } else null,
        canSave = canSave,
        onSave = { closer ->
            val value = caffeineVal
            if (value != null) {
                // A trimmed blank name is stored as null so the catalogue name applies. Hydration
                // is rounded and clamped to 0..150 even though the slider already stays in that
                // range.
                val updated = base.copy(
                    name = name.trim().ifEmpty { null },
                    icon = icon,
                    color = color,
                    hydrationPct = hydration.roundToInt().coerceIn(0, 150),
                    caffeinePer100ml = value,
                    sugary = sugary,
                )
                // The save is handed to the closer supplied by EditorSheet rather than calling
                // onSave directly.
                closer.close { onSave(updated) }
            }
        },
    ) {
        // A catalogue drink shows its localized name as placeholder; a blank
        // name falls back to it.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(40) },
            label = { Text(stringResource(R.string.set_field_name)) },
            singleLine = true,
            supportingText = if (catalogueRef != null) { { Text(stringResource(R.string.set_field_name_preset_hint)) } } else null,
            placeholder = catalogueRef?.let { { Text(it) } },
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth(),
        )
        FieldLabel(stringResource(R.string.set_field_icon))
        // The icons are tinted with the selected colour, so picking a swatch recolours the preview
        // at once.
        IconGridPicker(
            options = IconCatalog.drinkIcons,
            selectedKey = icon,
            tint = Color(color),
            onSelect = { icon = it },
        )
        FieldLabel(stringResource(R.string.set_field_color))
        ColorSwatchPicker(
            selectedArgb = color,
            onSelect = { color = it },
        )
        FieldLabel(stringResource(R.string.set_field_hydration))
        val pct = hydration.roundToInt()
        // The formatter takes a fraction, so 85 becomes 0.85 before it is formatted as a
        // percentage.
        val pctText = fmt.percent(pct / 100f)
        // The slider's state description reads the same text as the label beside it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A range of 0..150 with 29 steps gives 31 stops 5 apart. onValueChange also snaps to
            // a multiple of 5, so a drag to 47.3 gives 47.3 / 5 = 9.46, rounded to 9, times 5 =
            // 45.
            Slider(
                value = hydration,
                onValueChange = { v -> hydration = (v / 5).roundToInt() * 5f },
                valueRange = 0f..150f,
                steps = 29,
                modifier = Modifier
                    .weight(1f)
                    .semantics { stateDescription = pctText },
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = pctText,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // Resets hydration to 100 and is disabled when the rounded value is already 100.
        TextButton(
            onClick = { hydration = 100f },
            enabled = pct != 100,
        ) { Text(stringResource(R.string.set_hydration_reset)) }
        val example = fmt.volume(250)
        // Integer arithmetic: at 80, 80 * 250 / 100 = 200; at 33, 8250 / 100 truncates to 82.
        val equivalent = fmt.volume(pct * 250 / 100)
        val kcal = fmt.number(2016)
        // When the hydration factor setting is off, an extra note is appended after a blank line.
        InfoCard(
            text = stringResource(R.string.set_hydration_explain, example, equivalent, kcal) +
                if (!hydrationFactorOn) "\n\n" + stringResource(R.string.set_hydration_factor_off_note) else "",
            icon = Icons.Rounded.Info,
            title = stringResource(R.string.set_hydration_bhi_title),
        )
        Spacer(Modifier.height(8.dp))
        // The raw text is kept as typed and parsed again on every recomposition. The field shows
        // an error while the value is unparsable or out of range.
        NumberField(
            value = caffeine,
            onValueChange = { caffeine = it },
            label = stringResource(R.string.set_field_caffeine),
            suffix = stringResource(R.string.set_caffeine_suffix),
            isError = !caffeineOk,
            supporting = stringResource(R.string.set_caffeine_hint),
            enabled = true,
        )
        SettingsSwitchRow(
            title = stringResource(R.string.set_field_sugary),
            checked = sugary,
            onCheckedChange = { sugary = it },
            subtitle = stringResource(R.string.set_field_sugary_desc),
            icon = Icons.Rounded.Cookie,
            iconTint = MaterialTheme.colorScheme.error,
        )
    }

    // Confirming deletes by the drink's id and then dismisses the whole editor, not just the
    // dialog. Cancelling only hides the dialog.
    if (confirmDelete && drink != null) {
        ConfirmDialog(
            title = stringResource(R.string.set_drink_delete_title),
            body = stringResource(R.string.set_drink_delete_text, drinkName(drink)),
            confirmLabel = stringResource(R.string.action_delete),
            destructive = true,
            onConfirm = { onDelete(drink.id); onDismiss() },
            onDismiss = { confirmDelete = false },
        )
    }
}
