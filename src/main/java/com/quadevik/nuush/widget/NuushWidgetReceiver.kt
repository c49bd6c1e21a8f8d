/*
 * Connects the system's app-widget broadcasts to a NuushWidget instance, which renders each
 * update.
 */
package com.quadevik.nuush.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class NuushWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NuushWidget()
}
