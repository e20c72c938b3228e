/*
 * Registers the site-forms list widget with Android; the Glance receiver passes widget update
 * broadcasts to this widget instance.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SiteFormsListWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SiteFormsListWidget()
}
