/*
 * Pairs an incident question model with its report question id and display answer.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2

import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2QuestionModel

/**
 * Equality and hashing compare all three fields.
 */
data class AnsweredQuestion(
    val question: IncidentV2QuestionModel,
    val reportQuestionId: Long,
    val displayAnswer: String
)
