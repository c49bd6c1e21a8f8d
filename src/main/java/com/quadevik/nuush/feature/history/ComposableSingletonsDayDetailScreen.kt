/*
 * Holds small parameterless UI pieces for the day detail screen, each reading its text from a
 * string resource when composed. The two section headers extend LazyItemScope, so they can only be
 * called from inside a lazy list item, and both carry heading semantics so screen readers can jump
 * between sections.
 */
package com.quadevik.nuush.feature.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.quadevik.nuush.R
import com.quadevik.nuush.ui.components.SectionHeader

@Composable internal fun DayDetailAddLabel() {
    Text(stringResource(R.string.hist_add))
}

/**
 * With a null content description, accessibility services skip this icon, so any meaning must come
 * from the text next to it.
 */
@Composable internal fun DayDetailAddIcon() {
    Icon(Icons.Rounded.Add, contentDescription = null)
}

@Composable internal fun LazyItemScope.BreakdownTitleHeader() {
    SectionHeader(
        stringResource(R.string.hist_breakdown_title),
        Modifier.semantics { heading() }
    )
}

/**
 * The 8 dp top padding separates this header from the rows above it.
 */
@Composable internal fun LazyItemScope.LogsTitleHeader() {
    SectionHeader(
        stringResource(R.string.hist_logs_title),
        Modifier
            .padding(top = 8.dp)
            .semantics { heading() }
    )
}
