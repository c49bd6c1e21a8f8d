/*
 * A no-argument callback that marks its captured log as the one being edited by writing it into
 * shared editing state.
 */
package com.quadevik.nuush.feature.home

import androidx.compose.runtime.MutableState
import com.quadevik.nuush.data.model.DrinkLog

private class EditLogAction(
    private val log: DrinkLog,
    private val editing: MutableState<DrinkLog?>,
) : () -> Unit {

    override fun invoke() {
        editing.value = log
    }
}
