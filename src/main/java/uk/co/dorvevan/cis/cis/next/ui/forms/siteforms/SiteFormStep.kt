package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

/**
 * Steps the site-form flow moves through.
 */
enum class SiteFormStep { LOADING, FORM, COMPLETED }
