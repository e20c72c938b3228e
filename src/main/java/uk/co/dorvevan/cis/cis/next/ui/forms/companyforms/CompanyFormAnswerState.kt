/*
 * Holds one form answer; each field defaults to null or empty, meaning that part is unanswered.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

data class CompanyFormAnswerState(
    val yesNo: Boolean? = null,
    val comments: String = "",
    val dateAnswerMillis: Long? = null,
    val multiChoiceOptions: Set<String> = emptySet(),
    val rankValue: Int? = null
)
