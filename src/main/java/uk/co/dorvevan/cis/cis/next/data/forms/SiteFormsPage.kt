package uk.co.dorvevan.cis.cis.next.data.forms

import uk.co.dorvevan.cis.cis.next.data.model.SiteFormListItemDto

/**
 * One page of site forms; totalCount is the server's count of every matching form.
 */
data class SiteFormsPage(
    val forms: List<SiteFormListItemDto>,
    val totalCount: Int,
)
