/*
 * Holds one incident log entry to save: who added it, site, branch, officer, report date, and
 * either a single question answer or a list of answers.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class IncidentV2SaveLogRequest(
    val Id: Long = 0L,
    val AddedBy: Int = 0,
    val SiteId: Int = 0,
    val BranchId: Int = 0,
    val OfficerId: Int = 0,
    val ReportDate: String? = null,
    val QuestionId: Int = 0,
    val Answer: String? = null,
    val AnswerId: Int? = null,
    val Answers: List<IncidentV2AnswerDto>? = null
)
