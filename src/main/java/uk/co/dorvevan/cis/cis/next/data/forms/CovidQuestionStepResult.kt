package uk.co.dorvevan.cis.cis.next.data.forms

import uk.co.dorvevan.cis.cis.next.data.model.CovidQuestionWithAnswerDto

/**
 * One step of a Covid question form.
 *
 * @param question       The question to show, or null if there is none.
 * @param answerHeaderId The server-assigned answerHeaderId.
 */
data class CovidQuestionStepResult(
    val question: CovidQuestionWithAnswerDto?,
    val answerHeaderId: Int,
)
