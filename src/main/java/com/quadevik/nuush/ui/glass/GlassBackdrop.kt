package com.quadevik.nuush.ui.glass

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Shares a piece of content to be refracted/blurred by glass surfaces placed elsewhere. [layer]
 * holds a GPU recording of the shared subtree; [sourceOffset] is that subtree's top-left in root
 * coordinates, used to keep the sampling aligned between the source and every glass that samples it.
 */
@Stable
class GlassBackdrop internal constructor(internal val layer: GraphicsLayer) {
  /**
   * Snapshot state, so anything reading it updates when the source moves. It stays at zero until
   * the source is first positioned.
   */
  internal var sourceOffset: Offset by mutableStateOf(Offset.Zero)
}
