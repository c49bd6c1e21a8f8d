package com.quadevik.nuush.ui.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Immutable lets composables taking a style skip recomposition for equal values. The presets below
 * override only some fields.
 */
@Immutable
data class GlassStyle(
  val blur: Dp = 16.dp,
  val refraction: Dp = 10.dp,
  val lensEdge: Dp = 18.dp,
  val tintAlpha: Float = 0.40f,
  val rimWidth: Dp = 1.dp,
) {
  companion object {
    val Default = GlassStyle()
    // Bar: heavier blur and tint, no refraction and no rim.
    val Bar =
      GlassStyle(blur = 24.dp, refraction = 0.dp, tintAlpha = 0.62f, rimWidth = 0.dp)
    // Pill: more refractive with a wider lens edge, lighter blur and tint.
    val Pill = GlassStyle(blur = 10.dp, refraction = 14.dp, lensEdge = 22.dp, tintAlpha = 0.34f)
  }
}
