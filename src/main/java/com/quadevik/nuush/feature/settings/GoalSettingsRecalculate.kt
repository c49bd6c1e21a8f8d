/*
 * Exposes GoalSettingsViewModel.recalculate as a parameterless callback through a bound reference.
 */
package com.quadevik.nuush.feature.settings

@Suppress("FunctionName")
private fun GoalSettingsRecalculate(viewModel: GoalSettingsViewModel): () -> Unit = viewModel::recalculate
