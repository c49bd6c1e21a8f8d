/*
 * Raises the shared flag whenever the pager reports a drag start; this flag is only ever set here,
 * never cleared.
 */
package com.quadevik.nuush.feature.onboarding

import androidx.compose.foundation.pager.PagerState
import kotlin.jvm.internal.Ref

/** Record real user drags only. */
private suspend fun collectDragInteractions(
    pagerState: PagerState,
    dragged: Ref.BooleanRef,
) {
    pagerState.interactionSource.interactions.collect(DragStartCollector(dragged))
}
