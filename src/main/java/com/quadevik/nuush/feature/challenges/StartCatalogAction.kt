/*
 * On invoke, plays a long-press haptic only when hapticsOn is true, then calls vm.start with
 * item.def.key whether or not the haptic ran.
 */
package com.quadevik.nuush.feature.challenges

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Starts the catalogue challenge, with a long-press haptic if enabled. */
internal class StartCatalogAction(
  private val hapticsOn: Boolean,
  private val haptics: HapticFeedback,
  private val vm: ChallengesViewModel,
  private val item: CatalogItemUi,
) : () -> Unit {
  public override fun invoke() {
    if (hapticsOn) {
      haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    vm.start(item.def.key)
  }
}
