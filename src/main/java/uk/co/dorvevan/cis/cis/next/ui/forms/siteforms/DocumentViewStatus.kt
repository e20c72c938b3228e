/*
 * Lists the five states a document view can take, from loading through error.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

enum class DocumentViewStatus { LOADING, PDF, IMAGE, UNSUPPORTED, ERROR }
