/*
 * Supplies QuickLaunchWidget's overridden target, label and icon for the bespoke site visit
 * assessment entry.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.R

class SiteVisitAssessmentBespokeQuickLaunchWidget : QuickLaunchWidget() {
    override val target = "siteVisitAssessmentBespoke"
    override val label = "Site Visit Assessment (Bespoke)"
    override val iconRes = R.drawable.ic_widget_site_visit_assessment_bespoke
}
