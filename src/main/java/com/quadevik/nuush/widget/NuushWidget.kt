package com.quadevik.nuush.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class NuushWidget : GlanceAppWidget() {

    // Responsive layout with one small and one wide size bucket.
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(SMALL, WIDE),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loaded before composition so the first frame shows data; later emissions from observe
        // replace it.
        val initial = WidgetData.load(context)
        val updates = WidgetData.observe(context)
        provideContent {
            WidgetContent(model = updates.collectAsState(initialValue = initial).value)
        }
    }

    companion object {
        /**
         * Both buckets share one height; Glance lays out whichever bucket fits the placed widget.
         */
        val SMALL = DpSize(110.dp, 110.dp)
        val WIDE = DpSize(250.dp, 110.dp)
    }
}
