/*
 * Raises a shared boolean flag when a drag starts and ignores every other kind of interaction.
 */
package com.quadevik.nuush.feature.onboarding

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class DragStartCollector(
    private val dragged: Ref.BooleanRef,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Drag stop, drag cancel and other interactions leave the flag as it is, and a flag
        // already true stays true.
        if (value is DragInteraction.Start) dragged.element = true
    }
}
