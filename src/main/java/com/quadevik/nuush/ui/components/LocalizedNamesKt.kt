package com.quadevik.nuush.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink

/**
 * Composable twin of LocalizedNames.drinkName. Keep the same precedence and fallback so both
 * contexts show identical names.
 */
@Composable
fun drinkName(drink: Drink?): String {
    drink?.name?.takeIf { it.isNotBlank() }?.let { return it }
    return stringResource(LocalizedNames.drinkRes(drink?.presetKey) ?: R.string.drink_unknown)
}

@Composable
fun cupName(cup: Cup?): String {
    cup?.name?.takeIf { it.isNotBlank() }?.let { return it }
    return stringResource(LocalizedNames.cupRes(cup?.presetKey) ?: R.string.cup_custom_amount)
}
