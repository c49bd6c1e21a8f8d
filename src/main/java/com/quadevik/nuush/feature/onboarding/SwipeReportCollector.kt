/*
 * Reports a page value only when a drag was flagged, so each flagged drag yields at most one
 * report.
 */
package com.quadevik.nuush.feature.onboarding

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class SwipeReportCollector(
    private val dragged: Ref.BooleanRef,
    private val reportSwipe: State<(Int) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (dragged.element) {
            // Clearing the flag before the call means a later value with no new drag start is
            // skipped.
            dragged.element = false
            // The callback is read through State at emit time, so the latest lambda gets called.
            reportSwipe.value(value)
        }
    }
}
