package com.quadevik.nuush.feature.challenges

import androidx.compose.runtime.MutableState

/** Marks the given active run as the one the user wants to abandon. */
internal class AbandonRunAction(
  private val item: ActiveRunUi,
  private val abandonRunId: MutableState<Long?>,
) : () -> Unit {
  /**
   * Overwrites any run id already pending with this run's id.
   */
  public override fun invoke() {
    abandonRunId.value = item.run.id
  }
}
