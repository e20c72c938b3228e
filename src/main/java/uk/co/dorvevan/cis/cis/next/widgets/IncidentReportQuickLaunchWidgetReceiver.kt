/*
 * Registers the incident-report quick-launch widget with Android; the Glance receiver passes
 * widget update broadcasts to this widget instance.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class IncidentReportQuickLaunchWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = IncidentReportQuickLaunchWidget()
}
