/*
 * A no-argument callback that asks the view model to delete the one log it captured.
 */
package com.quadevik.nuush.feature.home

import com.quadevik.nuush.data.model.DrinkLog

private class DeleteLogAction(
    private val viewModel: HomeViewModel,
    private val log: DrinkLog,
) : () -> Unit {

    override fun invoke() {
        viewModel.delete(log)
    }
}
