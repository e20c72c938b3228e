/*
 * Gives the quick-launch widget base the companyForms target, a Company Forms label and its
 * drawable icon.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.R

class CompanyFormsQuickLaunchWidget : QuickLaunchWidget() {
    override val target: String = "companyForms"
    override val label: String = "Company Forms"
    override val iconRes: Int = R.drawable.ic_widget_company_forms
}
