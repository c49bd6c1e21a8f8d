/*
 * Passes the hot and workout flags, in that order, to the view model's setBoosts.
 */
package com.quadevik.nuush.feature.home

private class SetBoostsAction(private val viewModel: HomeViewModel) : (Boolean, Boolean) -> Unit {

    override fun invoke(hot: Boolean, workout: Boolean) {
        viewModel.setBoosts(hot, workout)
    }
}
