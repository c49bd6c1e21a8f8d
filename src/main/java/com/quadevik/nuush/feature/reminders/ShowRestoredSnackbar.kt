package com.quadevik.nuush.feature.reminders

import androidx.compose.material3.SnackbarHostState

/**
 * Confirms that a deleted message was restored.
 */
internal suspend fun showRestoredSnackbar(snackbar: SnackbarHostState, restoredText: String) {
    // Dismiss whatever snackbar is still showing before the confirmation.
    snackbar.currentSnackbarData?.dismiss()
    // Suspends until this confirmation is dismissed or times out.
    snackbar.showSnackbar(restoredText)
}
