/*
 * Shows the given text in the snackbar host and suspends until the snackbar is dismissed.
 */
package com.quadevik.nuush.feature.reminders

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTestSentSnackbar(snackbar: SnackbarHostState, testSentText: String) {
    snackbar.showSnackbar(testSentText)
}
