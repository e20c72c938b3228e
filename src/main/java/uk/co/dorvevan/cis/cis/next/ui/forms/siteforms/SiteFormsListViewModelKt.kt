@file:JvmName("SiteFormsListViewModelKt")

package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

// ─── Site Forms ───────────────────────────────────────────────────────────────

const val SITE_FORMS_PAGE_SIZE = 10
