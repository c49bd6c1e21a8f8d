/*
 * A no-argument callback that asks the view model for a quick log.
 */
package com.quadevik.nuush.feature.home

private class LogQuickAction(private val viewModel: HomeViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.logQuick()
    }
}
