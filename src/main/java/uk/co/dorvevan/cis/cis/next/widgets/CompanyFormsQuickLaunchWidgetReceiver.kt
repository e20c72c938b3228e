/*
 * Glance receiver that serves a CompanyFormsQuickLaunchWidget instance when the app-widget host
 * requests updates for this widget.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class CompanyFormsQuickLaunchWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = CompanyFormsQuickLaunchWidget()
}
