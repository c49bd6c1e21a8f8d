/*
 * Turns drinks and cups into display names by one rule: a non-blank user name is shown as is, else
 * a known preset key maps to a string resource, else a fallback string is used. The Context
 * functions and the composable functions share the same key tables. Both paths therefore give the
 * same text for a given item.
 */
package com.quadevik.nuush.ui.components

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink

/**
 * Resolves user-visible drink / cup names for non-Composable contexts so that
 * built-in presets show a localized name in the active locale while user-entered
 * overrides are shown verbatim.
 */
object LocalizedNames {

    fun drinkName(context: Context, drink: Drink?): String {
        if (drink == null) return context.getString(R.string.drink_unknown)
        // A blank or whitespace-only name counts as no name, so a preset with an empty override
        // still shows its localized label.
        drink.name?.takeIf { it.isNotBlank() }?.let { return it }
        return drinkRes(drink.presetKey)?.let { context.getString(it) }
            ?: context.getString(R.string.drink_unknown)
    }

    fun cupName(context: Context, cup: Cup?): String {
        // A missing cup falls back to the custom-amount label, not an unknown label, unlike a
        // missing drink.
        if (cup == null) return context.getString(R.string.cup_custom_amount)
        cup.name?.takeIf { it.isNotBlank() }?.let { return it }
        return cupRes(cup.presetKey)?.let { context.getString(it) }
            ?: context.getString(R.string.cup_custom_amount)
    }

    /**
     * Unknown or null keys give null so callers choose their own fallback. For example, "doogh"
     * yields R.string.drink_doogh, while "Water" yields null because matching is case-sensitive.
     */
    @StringRes
    fun drinkRes(presetKey: String?): Int? = when (presetKey) {
        "water" -> R.string.drink_water
        "coffee" -> R.string.drink_coffee
        "tea" -> R.string.drink_tea
        "green_tea" -> R.string.drink_green_tea
        "herbal_tea" -> R.string.drink_herbal_tea
        "juice" -> R.string.drink_juice
        "soda" -> R.string.drink_soda
        "energy_drink" -> R.string.drink_energy_drink
        "sparkling_water" -> R.string.drink_sparkling_water
        "milk" -> R.string.drink_milk
        "doogh" -> R.string.drink_doogh
        else -> null
    }

    @StringRes
    fun cupRes(presetKey: String?): Int? = when (presetKey) {
        "estekan" -> R.string.cup_estekan
        "mug" -> R.string.cup_mug
        "big_bottle" -> R.string.cup_big_bottle
        "glass" -> R.string.cup_glass
        "bottle" -> R.string.cup_bottle
        "coffee_cup" -> R.string.cup_coffee_cup
        else -> null
    }
}

@Composable
fun drinkName(drink: Drink?): String {
    drink?.name?.takeIf { it.isNotBlank() }?.let { return it }
    // A null drink gives a null key, which maps to the unknown label.
    return stringResource(LocalizedNames.drinkRes(drink?.presetKey) ?: R.string.drink_unknown)
}

@Composable
fun cupName(cup: Cup?): String {
    cup?.name?.takeIf { it.isNotBlank() }?.let { return it }
    return stringResource(LocalizedNames.cupRes(cup?.presetKey) ?: R.string.cup_custom_amount)
}
