/*
 * Configures the shared QuickLaunchWidget base with an incident-report target key, a visible label
 * and a drawable icon.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.R

class IncidentReportQuickLaunchWidget : QuickLaunchWidget() {
    override val target: String = "incidentReport"
    override val label: String = "Incident Report"
    override val iconRes: Int = R.drawable.ic_widget_incident_report
}
