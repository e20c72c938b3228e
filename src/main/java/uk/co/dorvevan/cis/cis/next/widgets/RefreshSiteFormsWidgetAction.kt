/*
 * As a Glance action callback, re-renders every placed site-forms list widget, ignoring which
 * widget instance triggered it and any parameters.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll

class RefreshSiteFormsWidgetAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        SiteFormsListWidget().updateAll(context)
    }
}
