/*
 * Supplies QuickLaunchWidget's overridden target, label and icon for the site visit assessment
 * entry.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.R

class SiteVisitAssessmentQuickLaunchWidget : QuickLaunchWidget() {
    override val target = "siteVisitAssessment"
    override val label = "Site Visit Assessment"
    override val iconRes = R.drawable.ic_widget_site_visit_assessment
}
