package com.quadevik.nuush.feature.home

private class SetBoostsAction(private val viewModel: HomeViewModel) : (Boolean, Boolean) -> Unit {

    /**
     * Passes both flags to setBoosts in the same order.
     */
    override fun invoke(p1: Boolean, p2: Boolean) {
        viewModel.setBoosts(p1, p2)
    }
}
