package com.quadevik.nuush.ui.components

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.core.text.Names

/**
 * Resolve a personalized string. When the name is blank, the [plain] resource is
 * formatted with [args]; otherwise the [named] resource is formatted with the
 * isolated name as the first argument, followed by [args].
 */
@Composable
fun personalString(name: String, @StringRes plain: Int, @StringRes named: Int, vararg args: Any): String =
    if (name.isBlank()) stringResource(plain, *args) else stringResource(named, Names.isolate(name), *args)
