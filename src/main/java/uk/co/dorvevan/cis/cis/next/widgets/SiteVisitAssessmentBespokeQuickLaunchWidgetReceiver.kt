/*
 * Glance receiver hosting the bespoke site visit assessment quick launch widget, created once per
 * receiver instance.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SiteVisitAssessmentBespokeQuickLaunchWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SiteVisitAssessmentBespokeQuickLaunchWidget()
}
