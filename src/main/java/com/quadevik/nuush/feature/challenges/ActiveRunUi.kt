/*
 * Bundles a challenge run and its definition with progress, day and grace counts into one
 * immutable value. As a data class, two instances are equal only when every field matches.
 */
package com.quadevik.nuush.feature.challenges

import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.domain.challenge.ChallengeDefinition
import com.quadevik.nuush.domain.challenge.TodayStatus

data class ActiveRunUi(
  val run: ChallengeRun,
  val def: ChallengeDefinition,
  val fraction: Float,
  val shownProgress: Int,
  val target: Int,
  val day: Int,
  val plannedDays: Int,
  val graceLeft: Int,
  val graceTotal: Int,
  val today: TodayStatus,
  val startedToday: Boolean,
)
