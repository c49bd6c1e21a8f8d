/*
 * Supplies the parts of a period navigator: left and right arrow icons with localized
 * descriptions, a centered two-line label for the current period, and the icon-plus-text content
 * of a back-to-today control. PeriodLabel extends AnimatedContentScope, so it can only be called
 * inside an AnimatedContent body. BackToTodayContent extends RowScope, so its icon, gap and text
 * sit side by side. Click handling and period state are left to the callers.
 */
package com.quadevik.nuush.feature.stats

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quadevik.nuush.R

/**
 * Composables for the period navigator (prev icon, label column, next icon, back-to-today).
 */

@Composable
internal fun PrevPeriodIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward the
    // earlier period.
    Icon(
        Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
        contentDescription = stringResource(R.string.stats_prev_period),
    )
}

/**
 * The pair's first part is an optional context line and its second is the date range; Pair(null,
 * range) draws only the range.
 */
@Composable
internal fun AnimatedContentScope.PeriodLabel(
    destruct: Pair<String?, String>,
) {
    val (contextText, dateRangeText) = destruct
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Context label, shown only when present
        if (contextText != null) {
            // The context line has no maxLines limit, unlike the range below it.
            Text(
                text = contextText,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // Date range (always shown)
        Text(
            text = dateRangeText,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

@Composable
internal fun NextPeriodIcon() {
    Icon(
        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        contentDescription = stringResource(R.string.stats_next_period),
    )
}

@Composable
internal fun RowScope.BackToTodayContent() {
    // The null description makes the icon decorative, since the text beside it already gives the
    // control its meaning.
    Icon(
        Icons.Rounded.Today,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    // This 6 dp gap separates the 18 dp icon from the label.
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.stats_back_to_today))
}
