/*
 * As a Glance action callback, re-renders every placed upcoming-duties widget and then every duty
 * week-chart widget in turn, ignoring which widget triggered it and its parameters.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll

class RefreshDutyWidgetsAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        UpcomingDutiesWidget().updateAll(context)
        DutyWeekChartWidget().updateAll(context)
    }
}
