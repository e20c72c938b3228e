/*
 * Ids from a saved answer; nextQuestionId may be null.
 */
package uk.co.dorvevan.cis.cis.next.data.incident

data class IncidentV2SaveResult(
    val reportId: Long,
    val reportQuestionId: Long,
    val nextQuestionId: Int?,
)
