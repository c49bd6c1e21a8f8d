/*
 * A suspending action that hides the bottom sheet. The coroutine scope it is given goes unused,
 * and the call suspends until hide returns.
 */
package com.quadevik.nuush.feature.home

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal class PickerSheetClose(private val sheetState: SheetState) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        sheetState.hide()
    }
}
