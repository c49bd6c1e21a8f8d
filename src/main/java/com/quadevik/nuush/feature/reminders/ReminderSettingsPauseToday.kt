/*
 * Wraps the view model's pauseToday call as a no-argument function value.
 */
package com.quadevik.nuush.feature.reminders

internal class ReminderSettingsPauseToday(
    private val viewModel: ReminderSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.pauseToday()
    }
}
