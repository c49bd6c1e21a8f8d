/*
 * Asks Glance to redraw every placed NuushWidget. Any failure is swallowed except coroutine
 * cancellation, which is rethrown so callers still stop.
 */
package com.quadevik.nuush.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import java.util.concurrent.CancellationException

class WidgetUpdater(private val context: Context) {
    suspend fun updateAll() {
        try {
            NuushWidget().updateAll(context)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }
}
