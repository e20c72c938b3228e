/*
 * Holds one incident question with its answer; every field has a default, so it can be built with
 * no arguments.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class IncidentV2AnswerDto(
    val Id: Long = 0L,
    val QuestionId: Int = 0,
    val Question: String? = null,
    val Header: String? = null,
    val Answer: String? = null,
    val AnswerId: Int? = null,
    val InputType: String? = null,
)
