/*
 * Exposes GoalSettingsViewModel.updateProfile as a callback that takes a function mapping one
 * Profile to another.
 */
package com.quadevik.nuush.feature.settings

import com.quadevik.nuush.domain.goal.Profile

@Suppress("FunctionName")
private fun GoalSettingsUpdateProfile(viewModel: GoalSettingsViewModel): ((Profile) -> Profile) -> Unit {
    return viewModel::updateProfile
}
