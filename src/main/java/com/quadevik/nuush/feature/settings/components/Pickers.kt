/*
 * Selection widgets for settings editors: chips, an icon grid, a colour swatch grid and a dropdown
 * field. Each one is stateless about the chosen value. It draws the selection from the value
 * passed in, compared with ==, and reports taps through onSelect, so the caller must feed the new
 * value back in. Grid entries are announced to accessibility as radio buttons, named by a string
 * resource looked up per entry.
 */
package com.quadevik.nuush.feature.settings.components

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.R
import com.quadevik.nuush.ui.icons.IconCatalog

/**
 * A check shrunk to 18dp for the chip's leading slot. Neither check has a content description
 * because the selected state is already exposed by the chip or radio semantics.
 */
private val checkIconSized: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/**
 * Untinted, so the colour comes from LocalContentColor; ColorSwatchPicker sets it to white.
 */
private val checkIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = null,
    )
}

/** A wrapping row of filter chips; the selected one carries a check. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> ChipChoice(
    options: List<ChoiceOption<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // If no option equals selected, no chip is checked; if several are equal, each one is.
        options.forEach { option ->
            val isSelected = option.value == selected
            FilterChip(
                selected = isSelected,
                onClick = { onSelect(option.value) },
                label = { Text(option.label) },
                leadingIcon = if (isSelected) checkIconSized else null,
            )
        }
    }
}

/** A grid of icon choices drawn in [tint]; the selected one sits on a tinted circle. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IconGridPicker(
    options: List<String>,
    selectedKey: String,
    tint: Color,
    onSelect: (String) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { key ->
            val isSelected = key == selectedKey
            // Looked up once per key and used as the accessibility name below, while the Icon
            // itself has a null description so it is not announced twice.
            val label = stringResource(iconLabel(key))
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) tint.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceContainerHigh)
                    .border(BorderStroke(if (isSelected) 2.dp else 0.dp, if (isSelected) tint else Color.Transparent), CircleShape)
                    .selectable(selected = isSelected, role = Role.RadioButton, onClick = { onSelect(key) })
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                // The drawn image comes from IconCatalog by the same key; the accessible name
                // comes from iconLabel.
                Icon(IconCatalog.icon(key), contentDescription = null, tint = tint)
            }
        }
    }
}

/** The accessibility name of an icon key: the matching preset's name, else a generic label. */
@StringRes
private fun iconLabel(key: String): Int = when (key) {
    "glass" -> R.string.cup_glass
    "estekan" -> R.string.cup_estekan
    "coffee_cup" -> R.string.cup_coffee_cup
    "mug" -> R.string.cup_mug
    "bottle" -> R.string.cup_bottle
    "big_bottle" -> R.string.cup_big_bottle
    "wine_glass" -> R.string.set_icon_wine_glass
    "tumbler" -> R.string.set_icon_tumbler
    "flask" -> R.string.set_icon_flask
    "cocktail" -> R.string.set_icon_cocktail
    "water_drop" -> R.string.drink_water
    "tea" -> R.string.drink_tea
    "leaf" -> R.string.drink_green_tea
    "herbal" -> R.string.drink_herbal_tea
    "coffee" -> R.string.drink_coffee
    "milk" -> R.string.drink_milk
    "doogh" -> R.string.drink_doogh
    "juice" -> R.string.drink_juice
    "soda" -> R.string.drink_soda
    "sparkling" -> R.string.drink_sparkling_water
    "energy" -> R.string.drink_energy_drink
    "smoothie" -> R.string.set_icon_smoothie
    "wave" -> R.string.set_icon_wave
    else -> R.string.set_icon_generic
}

/**
 * The palette swatches as circles; the selected one carries a check. A colour that is not in the
 * palette is shown first as the current colour.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorSwatchPicker(selectedArgb: Int, onSelect: (Int) -> Unit) {
    val swatches = SwatchPalette.swatches
    // If the current colour is not in the palette, it is put in front under the "current colour"
    // label so it stays visible and selected. For example, a palette of 12 where none matches
    // gives 13 circles with the first one checked; a match gives the plain 12.
    val entries = if (swatches.any { it.color == selectedArgb }) swatches
    else listOf(SwatchPalette.Swatch(selectedArgb, R.string.set_color_current)) + swatches
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        entries.forEach { swatch ->
            val isSelected = swatch.color == selectedArgb
            val label = stringResource(swatch.name)
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(swatch.color))
                    .selectable(selected = isSelected, role = Role.RadioButton, onClick = { onSelect(swatch.color) })
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                if (isSelected) {
                    // Provides white as the content colour so the untinted check stands out on the
                    // swatch.
                    CompositionLocalProvider(LocalContentColor provides Color.White, content = checkIcon)
                }
            }
        }
    }
}

/** A read-only field that opens a menu of [options]; the selected one carries a check. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> DropdownField(
    label: String,
    options: List<DropdownOption<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the open/closed state of the menu is held here; the selected value stays with the
    // caller.
    var expanded by remember { mutableStateOf(false) }
    // With no matching option, the field shows empty text and no leading icon.
    val current = options.firstOrNull { it.value == selected }
    // Tapping the field toggles expanded through onExpandedChange; the PrimaryNotEditable anchor
    // below makes the read-only field act as the menu's trigger.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(
            value = current?.label.orEmpty(),
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            leadingIcon = current?.icon?.let { icon ->
                { Icon(icon, contentDescription = null, tint = current.iconTint ?: LocalContentColor.current) }
            },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
        )
        // Tapping outside only closes the menu; it does not change the selection.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    leadingIcon = option.icon?.let { icon ->
                        { Icon(icon, contentDescription = null, tint = option.iconTint ?: LocalContentColor.current) }
                    },
                    trailingIcon = if (option.value == selected) checkIcon else null,
                    onClick = {
                        onSelect(option.value)
                        expanded = false
                    },
                )
            }
        }
    }
}
