/*
 * Supplies the icons for the history screen's month navigation and jump-to-today controls, each
 * with a localized content description so screen readers can announce the action.
 */
package com.quadevik.nuush.feature.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

@Composable internal fun JumpTodayIcon() {
    Icon(Icons.Rounded.Today, contentDescription = stringResource(R.string.hist_jump_today))
}

/**
 * AutoMirrored icons flip in right-to-left layouts, so this arrow points right there while still
 * meaning the previous month.
 */
@Composable internal fun PrevMonthIcon() {
    Icon(
        Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
        contentDescription = stringResource(R.string.hist_prev_month)
    )
}

@Composable internal fun NextMonthIcon() {
    Icon(
        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        contentDescription = stringResource(R.string.hist_next_month)
    )
}
