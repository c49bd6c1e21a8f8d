/*
 * Exposes GoalSettingsViewModel.setWeight as a callback that takes a nullable Int.
 */
package com.quadevik.nuush.feature.settings

@Suppress("FunctionName")
private fun GoalSettingsSetWeight(viewModel: GoalSettingsViewModel): (Int?) -> Unit = viewModel::setWeight
