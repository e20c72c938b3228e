/*
 * Phases of loading one response's detail: in progress, loaded, or failed.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

internal enum class SiteFormResponseDetailStatus { LOADING, LOADED, ERROR }
