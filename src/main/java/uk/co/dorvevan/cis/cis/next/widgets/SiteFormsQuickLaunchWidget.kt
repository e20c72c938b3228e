/*
 * Configures the shared QuickLaunchWidget base with a site-forms target key, a visible label and a
 * drawable icon.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.R

class SiteFormsQuickLaunchWidget : QuickLaunchWidget() {
    override val target: String = "siteForms"
    override val label: String = "Site Forms"
    override val iconRes: Int = R.drawable.ic_widget_site_forms
}
