/*
 * Wraps the view model's resume call as a no-argument function value.
 */
package com.quadevik.nuush.feature.reminders

internal class ReminderSettingsResume(
    private val viewModel: ReminderSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.resume()
    }
}
