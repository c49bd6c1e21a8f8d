/*
 * Exposes GoalSettingsViewModel.setGoal as an (Int) -> Unit callback through a bound reference.
 */
package com.quadevik.nuush.feature.settings

@Suppress("FunctionName")
private fun GoalSettingsSetGoal(viewModel: GoalSettingsViewModel): (Int) -> Unit = viewModel::setGoal
