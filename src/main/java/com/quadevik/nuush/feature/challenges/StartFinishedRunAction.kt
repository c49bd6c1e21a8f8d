package com.quadevik.nuush.feature.challenges

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Restarts the challenge of a finished run, with a long-press haptic if enabled. */
internal class StartFinishedRunAction(
  private val hapticsOn: Boolean,
  private val haptics: HapticFeedback,
  private val vm: ChallengesViewModel,
  private val item: FinishedRunUi,
) : () -> Unit {
  /**
   * Starts the finished run's challenge again by its definition key; the haptic comes first, only
   * when hapticsOn is true.
   */
  public override fun invoke() {
    if (hapticsOn) {
      haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    vm.start(item.def.key)
  }
}
