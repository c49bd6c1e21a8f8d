package com.quadevik.nuush.ui.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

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

/**
 * The backdrop shared with glass surfaces, or null when none has been provided.
 */
val LocalGlassBackdrop = staticCompositionLocalOf<GlassBackdrop?> { null }

@Composable
fun rememberGlassBackdrop(): GlassBackdrop {
  val layer = rememberGraphicsLayer()
  // Keyed on the layer, so the same backdrop survives recomposition and a new one is made only if
  // the layer changes.
  return remember(layer) { GlassBackdrop(layer) }
}

/**
 * Marks a subtree as the content behind glass: it's recorded into [backdrop]'s layer and still
 * drawn in place. Apply to the background content a screen wants its glass surfaces to
 * refract/blur.
 */
fun Modifier.glassSource(backdrop: GlassBackdrop): Modifier =
  onGloballyPositioned { backdrop.sourceOffset = it.positionInRoot() }
    .drawWithContent {
      // Recording sends the content into the layer instead of the screen. drawLayer must follow,
      // or the source would vanish from its own place.
      backdrop.layer.record { this@drawWithContent.drawContent() }
      drawLayer(backdrop.layer)
    }
