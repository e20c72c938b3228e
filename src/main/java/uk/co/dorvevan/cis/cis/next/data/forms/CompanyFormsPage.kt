/*
 * Groups a list of Covid batch form entries with a separate total count.
 */
package uk.co.dorvevan.cis.cis.next.data.forms

import uk.co.dorvevan.cis.cis.next.data.model.CovidBatchListDto

data class CompanyFormsPage(
    val forms: List<CovidBatchListDto>,
    val totalCount: Int,
)
